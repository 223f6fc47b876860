package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.audit.AuditRecord;
import wt.audit.AuditServiceEvent;
import wt.audit.eventinfo.SentToPrintEventInfo;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.inf.container.ExchangeContainer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.viewmarkup.DerivedImage;

/**
 * The sent to print recorder stores, for the multi-object form of an event whose target maps a stored derived image to
 * the files printed from it, one event info per printed file on the image's audit record.
 */
public class SentToPrintEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void eachPrintedFileIsRecorded() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer site = InProcessServer.storeWithDomains("PrintAudit" + System.nanoTime());
			InProcessServer.setSiteContainer(site);
			DerivedImage image = (DerivedImage) PersistenceHelper.manager.store(DerivedImage.newDerivedImage("printed" + System.nanoTime()));
			WTCollection records = null;
			try {
				List<String[]> files = new ArrayList<String[]>();
				files.add(new String[] { "default", "sheet1.pdf", "plotter", "2" });
				files.add(new String[] { "default", "sheet2.pdf", "plotter", "1" });
				WTKeyedHashMap printed = new WTKeyedHashMap();
				printed.put(image, files);
				WTArrayList targets = new WTArrayList();
				targets.add(image);
				records = new SentToPrintEventRecorder().persistMultiObjectEvent(new AuditServiceEvent("SENT_TO_PRINT", printed), targets);
				assertEquals(1, records.size());
				QuerySpec infos = new QuerySpec(SentToPrintEventInfo.class);
				infos.appendWhere(new SearchCondition(SentToPrintEventInfo.class, "recordReference.key.id", SearchCondition.EQUAL,
						Long.valueOf(PersistenceHelper.getObjectIdentifier((AuditRecord) records.persistableIterator().next()).getId())), new int[] { 0 });
				QueryResult found = PersistenceHelper.manager.find(infos);
				Set<String> printedFiles = new HashSet<String>();
				while (found.hasMoreElements()) {
					SentToPrintEventInfo info = (SentToPrintEventInfo) found.nextElement();
					printedFiles.add(info.getRepresentationFileName() + "@" + info.getPrinterName() + "x" + info.getNumberOfCopies());
					PersistenceServerHelper.manager.remove(info);
				}
				assertEquals(new HashSet<String>(List.of("sheet1.pdf@plotterx2", "sheet2.pdf@plotterx1")), printedFiles);
			} finally {
				if (records != null)
					for (Object record : records.persistableCollection())
						PersistenceServerHelper.manager.remove((AuditRecord) record);
				PersistenceHelper.manager.delete(image);
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains(site);
			}
		}
	}
}
