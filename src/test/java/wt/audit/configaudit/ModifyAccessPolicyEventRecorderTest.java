package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessPermissionType;
import wt.admin.AdministrativeDomain;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.ModifyAccessPolicyEventInfo;
import wt.events.summary.ModifyAccessPolicySummaryEvent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.ExchangeContainer;
import wt.org.WTPrincipalReference;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services in this JVM and has the access policy recorder record a policy change summary event of a
 * domain: each granted or denied permission of that domain becomes an event info of the domain's audit record, a
 * change of another domain none.
 */
public class ModifyAccessPolicyEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void policyChangesOfTheDomainBecomeEventInfos() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("PolicyAudit" + System.nanoTime());
			AdministrativeDomain domain = (AdministrativeDomain) container.getDefaultDomainReference().getObject();
			AdministrativeDomain other = (AdministrativeDomain) container.getSystemDomainReference().getObject();
			WTPrincipalReference user = WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal());
			WTCollection records = null;
			try {
				ModifyAccessPolicySummaryEvent event = new ModifyAccessPolicySummaryEvent("");
				event.contribute(domain, "wt.folder.Cabinet", null, user, false, AccessPermissionType.GRANT, 3L);
				event.contribute(domain, "wt.folder.Cabinet", null, user, true, AccessPermissionType.DENY, 4L);
				event.contribute(other, "wt.folder.Cabinet", null, user, false, AccessPermissionType.GRANT, 1L);
				WTArrayList targets = new WTArrayList();
				targets.add(domain);
				records = new ModifyAccessPolicyEventRecorder().persistMultiObjectEvent(event, targets);
				assertEquals(1, records.size());
				QuerySpec infos = new QuerySpec(ModifyAccessPolicyEventInfo.class);
				infos.appendWhere(new SearchCondition(ModifyAccessPolicyEventInfo.class, "recordReference.key.id", SearchCondition.EQUAL,
						Long.valueOf(PersistenceHelper.getObjectIdentifier((AuditRecord) records.persistableIterator().next()).getId())), new int[] { 0 });
				QueryResult found = PersistenceHelper.manager.find(infos);
				assertEquals(2, found.size());
				long grantedMask = 0, deniedMask = 0;
				while (found.hasMoreElements()) {
					ModifyAccessPolicyEventInfo info = (ModifyAccessPolicyEventInfo) found.nextElement();
					assertEquals("wt.folder.Cabinet", info.getObjectType());
					if (AccessPermissionType.GRANT.equals(info.getPermissionType()))
						grantedMask = info.getPermissionMask();
					else if (AccessPermissionType.DENY.equals(info.getPermissionType()) && info.isAllExceptPrincipal())
						deniedMask = info.getPermissionMask();
					PersistenceServerHelper.manager.remove(info);
				}
				assertEquals(3L, grantedMask);
				assertEquals(4L, deniedMask);
			} finally {
				if (records != null)
					for (Object record : records.persistableCollection())
						PersistenceServerHelper.manager.remove((AuditRecord) record);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
