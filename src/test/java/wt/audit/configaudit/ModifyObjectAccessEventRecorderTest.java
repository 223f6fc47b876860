package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;

import java.io.File;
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
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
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
 * Starts the services in this JVM with an audit configuration (accessAudit.xml) that records object access changes
 * of cabinets, and grants an ad hoc permission on a cabinet: the object access summary event of the transaction
 * reaches the object access recorder, whose audit record gets an event info with the reason of the change and the
 * cabinet's ad hoc entries.
 */
public class ModifyObjectAccessEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
		System.setProperty("wt.audit.configFile", new File(ModifyObjectAccessEventRecorderTest.class.getResource("accessAudit.xml").toURI()).getPath());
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
			try {
				Transaction transaction = new Transaction();
				transaction.start();
				cabinet = (Cabinet) AccessControlHelper.manager.addPermission(cabinet, SessionHelper.manager.getPrincipalReference(),
						AccessPermission.MODIFY, AdHocAccessKey.WNC_ACCESS_CONTROL);
				transaction.commit();
				QueryResult records = PersistenceHelper.manager.find(recordsOf(cabinet));
				assertEquals(1, records.size());
				QueryResult found = PersistenceHelper.manager.find(infosOf((AuditRecord) records.nextElement()));
				assertEquals(1, found.size());
				ModifyObjectAccessEventInfo info = (ModifyObjectAccessEventInfo) found.nextElement();
				assertEquals("AD_HOC_CHANGE", info.getOpcode());
				assertEquals(cabinet.getEntrySet().getDisplay(Locale.US), info.getAdHocEntrySet().getDisplay(Locale.US));
			} finally {
				for (QueryResult records = PersistenceHelper.manager.find(recordsOf(cabinet)); records.hasMoreElements();) {
					AuditRecord record = (AuditRecord) records.nextElement();
					for (QueryResult found = PersistenceHelper.manager.find(infosOf(record)); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((ModifyObjectAccessEventInfo) found.nextElement());
					PersistenceServerHelper.manager.remove(record);
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	static QuerySpec recordsOf(Persistable target) throws Exception {
		QuerySpec records = new QuerySpec(AuditRecord.class);
		records.appendWhere(new SearchCondition(AuditRecord.class, "targetReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(target).getId())), new int[] { 0 });
		return records;
	}

	private static QuerySpec infosOf(AuditRecord record) throws Exception {
		QuerySpec infos = new QuerySpec(ModifyObjectAccessEventInfo.class);
		infos.appendWhere(new SearchCondition(ModifyObjectAccessEventInfo.class, "recordReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(record).getId())), new int[] { 0 });
		return infos;
	}
}
