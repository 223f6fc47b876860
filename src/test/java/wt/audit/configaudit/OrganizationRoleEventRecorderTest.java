package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.ModifyOrgRoleEventInfo;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services in this JVM with an audit configuration (accessAudit.xml) that records roles added to container
 * teams, and dispatches the role event that the container team service sends when a role is added to a team: the
 * organization role recorder stores an event info with the role beside the team's audit record.
 */
public class OrganizationRoleEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
		System.setProperty("wt.audit.configFile", new File(OrganizationRoleEventRecorderTest.class.getResource("accessAudit.xml").toURI()).getPath());
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void eachRoleOfTheEventIsRecorded() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "RoleAudit" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			ContainerTeam team = ContainerTeam.newContainerTeam();
			team.setName(name);
			team.setContainerReference(WTContainerRef.newWTContainerRef(container));
			team = (ContainerTeam) PersistenceHelper.manager.store(team);
			try {
				ArrayList roles = new ArrayList();
				roles.add(Role.PROMOTER);
				ContainerTeamServiceEvent event = new ContainerTeamServiceEvent("ADD_ROLE", team, roles);
				ManagerServiceFactory.getDefault().dispatchVetoableEvent(event, event.getEventKey());
				QueryResult records = PersistenceHelper.manager.find(ModifyObjectAccessEventRecorderTest.recordsOf(team));
				assertEquals(1, records.size());
				QueryResult found = PersistenceHelper.manager.find(infosOf((AuditRecord) records.nextElement()));
				assertEquals(1, found.size());
				assertEquals(Role.PROMOTER, ((ModifyOrgRoleEventInfo) found.nextElement()).getRole());
			} finally {
				for (QueryResult records = PersistenceHelper.manager.find(ModifyObjectAccessEventRecorderTest.recordsOf(team)); records.hasMoreElements();) {
					AuditRecord record = (AuditRecord) records.nextElement();
					for (QueryResult found = PersistenceHelper.manager.find(infosOf(record)); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((ModifyOrgRoleEventInfo) found.nextElement());
					PersistenceServerHelper.manager.remove(record);
				}
				PersistenceHelper.manager.delete(team);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static QuerySpec infosOf(AuditRecord record) throws Exception {
		QuerySpec infos = new QuerySpec(ModifyOrgRoleEventInfo.class);
		infos.appendWhere(new SearchCondition(ModifyOrgRoleEventInfo.class, "recordReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(record).getId())), new int[] { 0 });
		return infos;
	}
}
