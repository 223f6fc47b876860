package wt.team;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.org.WTPrincipal;
import wt.project.Role;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * The save of wt.clients.workflow.tasks.AugmentWfProcessRoles: the team gains the principals newly chosen for a role
 * and loses those no longer chosen, whatever instances the selector hands back.
 */
public class UpdateAugmentTaskTeamTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static Hashtable players(Role role, WTPrincipal... principals) {
		Hashtable players = new Hashtable();
		Vector list = new Vector();
		for (WTPrincipal principal : principals)
			list.add(principal);
		players.put(role, list);
		return players;
	}

	@Test
	public void addsChosenAndRemovesDroppedParticipants() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			WTPrincipal admin = SessionHelper.manager.getPrincipal();
			Role promoter = Role.toRole("PROMOTER");
			Team team = (Team) PersistenceHelper.manager.store(new Team());
			try {
				team = TeamHelper.service.updateAugmentTaskTeam(team, players(promoter), players(promoter, admin), null, false);
				assertEquals(1, TeamHelper.service.findRolePrincipalMap(promoter, admin, team).size());
				WTPrincipal other = (WTPrincipal) PersistenceHelper.manager.refresh(admin);
				team = TeamHelper.service.updateAugmentTaskTeam(team, players(promoter, admin), players(promoter, other), null, false);
				assertEquals(1, TeamHelper.service.findRolePrincipalMap(promoter, null, team).size());
				team = TeamHelper.service.updateAugmentTaskTeam(team, players(promoter, other), players(promoter), null, false);
				assertEquals(0, TeamHelper.service.findRolePrincipalMap(promoter, null, team).size());
			}
			finally {
				TeamHelper.service.deleteRolePrincipalMap(null, null, team);
				PersistenceHelper.manager.delete(team);
			}
		}
	}
}
