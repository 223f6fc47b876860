package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.ModifyObjectAccessEventInfo;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services in this JVM, grants an ad hoc permission on a cabinet and has the object access recorder record
 * the object access summary event that the access control manager contributes the cabinet to: the audit record gets an
 * event info with the reason of the change and the cabinet's ad hoc entries.
 */
public class ModifyObjectAccessEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void adHocChangeIsRecordedWithTheEntries() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "AccessAudit" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			WTCollection records = null;
			try {
				Transaction transaction = new Transaction();
				transaction.start();
				cabinet = (Cabinet) AccessControlHelper.manager.addPermission(cabinet, SessionHelper.manager.getPrincipalReference(),
						AccessPermission.MODIFY, AdHocAccessKey.WNC_ACCESS_CONTROL);
				transaction.commit();
				ModifyObjectAccessSummaryEvent event = new ModifyObjectAccessSummaryEvent("");
				event.contribute(cabinet, "AD_HOC_CHANGE");
				WTArrayList targets = new WTArrayList();
				targets.add(cabinet);
				records = new ModifyObjectAccessEventRecorder().persistMultiObjectEvent(event, targets);
				assertEquals(1, records.size());
				QueryResult found = PersistenceHelper.manager.find(infosOf((AuditRecord) records.persistableIterator().next()));
				assertEquals(1, found.size());
				ModifyObjectAccessEventInfo info = (ModifyObjectAccessEventInfo) found.nextElement();
				assertEquals("AD_HOC_CHANGE", info.getOpcode());
				assertNotNull(info.getAdHocEntrySet());
				assertEquals(cabinet.getEntrySet().getDisplay(Locale.US), info.getAdHocEntrySet().getDisplay(Locale.US));
			} finally {
				if (records != null) {
					for (Object record : records.persistableCollection()) {
						for (QueryResult found = PersistenceHelper.manager.find(infosOf((AuditRecord) record)); found.hasMoreElements();)
							PersistenceServerHelper.manager.remove((ModifyObjectAccessEventInfo) found.nextElement());
						PersistenceServerHelper.manager.remove((AuditRecord) record);
					}
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static QuerySpec infosOf(AuditRecord record) throws Exception {
		QuerySpec infos = new QuerySpec(ModifyObjectAccessEventInfo.class);
		infos.appendWhere(new SearchCondition(ModifyObjectAccessEventInfo.class, "recordReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(record).getId())), new int[] { 0 });
		return infos;
	}
}
