package wt.inf.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.projmgmt.admin.Project2;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does; the container
 * team service finds the container that uses a team and vetoes the team's deletion while it is used.
 */
public class StandardContainerTeamServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void keepsATeamThatAContainerUses() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ContainerTeam team = ContainerTeam.newContainerTeam();
			team.setName("ContainerTeamTest" + System.currentTimeMillis());
			team = (ContainerTeam) PersistenceHelper.manager.store(team);
			Project2 project = new Project2();
			ExchangeContainer site = InProcessServer.storeWithDomains(team.getName());
			project.setDomainRef(site.getSystemDomainReference());
			try {
				ContainerTeamManagedInfo info = ContainerTeamManagedInfo.newContainerTeamManagedInfo();
				info.setContainerTeamId(ContainerTeamReference.newContainerTeamReference(team));
				project.setContainerTeamManagedInfo(info);
				PersistenceServerHelper.manager.insert(project);
				project.setContainerReference(WTContainerRef.newWTContainerRef(project));
				PersistenceServerHelper.manager.update(project);
				assertEquals(1, ContainerTeamHelper.service.findContainersForTeam(team).size());
				try {
					PersistenceHelper.manager.delete(team);
					fail("a team in use was deleted");
				}
				catch (WTException e) {
					assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains(team.getName() + " is used"));
				}
			}
			finally {
				if (PersistenceHelper.isPersistent(project))
					PersistenceServerHelper.manager.remove(project);
				PersistenceHelper.manager.delete(team);
				InProcessServer.deleteWithDomains(site);
			}
		}
	}
}
