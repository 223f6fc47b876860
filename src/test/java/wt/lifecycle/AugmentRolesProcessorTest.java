package wt.lifecycle;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogate;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamReference;

/**
 * Requests the augment roles page of a team through the HTTP gateway's
 * wt.lifecycle.AugmentRolesProcessor/buildAugmentRoles: the page is that of the life cycle managed object using the team.
 */
public class AugmentRolesProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void teamPageIsThePageOfTheObjectUsingTheTeam() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			Team team = (Team) PersistenceHelper.manager.store(new Team());
			AccessControlSurrogate object = AccessControlSurrogate.newAccessControlSurrogate();
			try {
				object.setTeamId(TeamReference.newTeamReference(team));
				object = (AccessControlSurrogate) PersistenceHelper.manager.store(object);
				ReferenceFactory references = new ReferenceFactory();
				String answer = InProcessServer.gatewayPage("/wt.lifecycle.AugmentRolesProcessor/buildAugmentRoles",
						"oid=" + URLEncoder.encode(references.getReferenceString(team), "UTF-8"));
				assertTrue(answer, answer.startsWith("Status: 200"));
				assertTrue(answer, answer.contains("<PARAM NAME=\"oid\" VALUE=\"" + references.getReferenceString(object) + "\">"));
			} finally {
				if (PersistenceHelper.isPersistent(object))
					PersistenceHelper.manager.delete(object);
				PersistenceHelper.manager.delete(team);
			}
		}
	}
}
