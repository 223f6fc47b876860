package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.CopyEventInfo;
import wt.events.summary.CopySummaryEvent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;

/**
 * Starts the services of wt.services.properties in this JVM and has the copy event recorder record a copy summary
 * event: the audit record of the copy gets a copy event info holding the copy's display identity.
 */
public class CopyEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void recordedCopyKeepsTheIdentityOfTheCopy() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "CopyAudit" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet original = FolderHelper.service.createCabinet(name + "a", container.getDefaultDomainReference(), "test", containerRef);
			Cabinet copy = FolderHelper.service.createCabinet(name + "b", container.getDefaultDomainReference(), "test", containerRef);
			WTCollection records = null;
			try {
				CopySummaryEvent event = new CopySummaryEvent("");
				event.contribute(original, copy);
				WTArrayList targets = new WTArrayList();
				targets.add(copy);
				records = new CopyEventRecorder().persistMultiObjectEvent(event, targets);
				assertEquals(1, records.size());
				AuditRecord record = (AuditRecord) records.persistableIterator().next();
				assertEquals(PersistenceHelper.getObjectIdentifier(copy), record.getTargetReference().getObjectId());
				QueryResult found = PersistenceHelper.manager.find(infosOf(record));
				assertEquals(1, found.size());
				assertEquals(IdentityFactory.getDisplayIdentity(copy).getLocalizedMessage(WTContext.getContext().getLocale()),
						((CopyEventInfo) found.nextElement()).getNewObjectIdentity());
			} finally {
				if (records != null) {
					for (Object record : records.persistableCollection()) {
						for (QueryResult found = PersistenceHelper.manager.find(infosOf((AuditRecord) record)); found.hasMoreElements();)
							PersistenceServerHelper.manager.remove((CopyEventInfo) found.nextElement());
						PersistenceServerHelper.manager.remove((AuditRecord) record);
					}
				}
				PersistenceHelper.manager.delete(copy);
				PersistenceHelper.manager.delete(original);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static QuerySpec infosOf(AuditRecord record) throws Exception {
		QuerySpec infos = new QuerySpec(CopyEventInfo.class);
		infos.appendWhere(new SearchCondition(CopyEventInfo.class, "recordReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(record).getId())), new int[] { 0 });
		return infos;
	}
}
