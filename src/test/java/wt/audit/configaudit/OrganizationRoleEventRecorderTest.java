package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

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
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services in this JVM and has the organization role recorder record the role event that the container
 * team service dispatches when roles are added to a team: one event info per role beside the team's audit record.
 */
public class OrganizationRoleEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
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
			AuditRecord record = null;
			try {
				ArrayList roles = new ArrayList();
				roles.add(Role.PROMOTER);
				roles.add(Role.SUBMITTER);
				record = new OrganizationRoleEventRecorder().persistEvent(new ContainerTeamServiceEvent("ADD_ROLE", team, roles));
				Set<Role> recorded = new HashSet<Role>();
				for (QueryResult found = PersistenceHelper.manager.find(infosOf(record)); found.hasMoreElements();)
					recorded.add(((ModifyOrgRoleEventInfo) found.nextElement()).getRole());
				assertEquals(new HashSet<Role>(roles), recorded);
			} finally {
				if (record != null) {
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
