package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.SecurityLabeledDownloadAcknowledgment;
import wt.audit.AuditHelper;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.SLDownloadAckEventInfo;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedHashMap;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocaleIndependentMessage;

/**
 * Starts the services in this JVM with an audit configuration (accessAudit.xml) that records download
 * acknowledgements of cabinets and has the audit service dispatch an object's security label download
 * acknowledgements: the recorder stores one audit record per acknowledgement, each with an event info holding its
 * label, value and text.
 */
public class SecurityLabelDownloadAckAuditEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
		System.setProperty("wt.audit.configFile", new File(SecurityLabelDownloadAckAuditEventRecorderTest.class.getResource("accessAudit.xml").toURI()).getPath());
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void eachAcknowledgementIsRecorded() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "AckAudit" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			try {
				WTKeyedHashMap acks = new WTKeyedHashMap(1);
				acks.put(cabinet, Arrays.asList(new SecurityLabeledDownloadAcknowledgment("EXPORT_CONTROL", "EAR", new LocaleIndependentMessage("Export controlled")),
						new SecurityLabeledDownloadAcknowledgment("PROPRIETARY", "ACME", new LocaleIndependentMessage("Proprietary data"))));
				AuditHelper.service.dispatchSecurityLabelDownloadAckEvent(acks);
				QueryResult records = PersistenceHelper.manager.find(ModifyObjectAccessEventRecorderTest.recordsOf(cabinet));
				assertEquals(2, records.size());
				Set<String> recorded = new HashSet<String>();
				while (records.hasMoreElements()) {
					QueryResult found = PersistenceHelper.manager.find(infosOf((AuditRecord) records.nextElement()));
					assertEquals(1, found.size());
					SLDownloadAckEventInfo info = (SLDownloadAckEventInfo) found.nextElement();
					recorded.add(info.getSecurityLabel() + "=" + info.getSecurityLabelValue() + ":" + info.getDownloadAckText());
				}
				assertEquals(new HashSet<String>(Arrays.asList("EXPORT_CONTROL=EAR:Export controlled", "PROPRIETARY=ACME:Proprietary data")), recorded);
			} finally {
				for (QueryResult records = PersistenceHelper.manager.find(ModifyObjectAccessEventRecorderTest.recordsOf(cabinet)); records.hasMoreElements();) {
					AuditRecord record = (AuditRecord) records.nextElement();
					for (QueryResult found = PersistenceHelper.manager.find(infosOf(record)); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((SLDownloadAckEventInfo) found.nextElement());
					PersistenceServerHelper.manager.remove(record);
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static QuerySpec infosOf(AuditRecord record) throws Exception {
		QuerySpec infos = new QuerySpec(SLDownloadAckEventInfo.class);
		infos.appendWhere(new SearchCondition(SLDownloadAckEventInfo.class, "recordReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(record).getId())), new int[] { 0 });
		return infos;
	}
}
