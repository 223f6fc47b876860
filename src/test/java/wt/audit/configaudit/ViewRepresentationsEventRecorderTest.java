package wt.audit.configaudit;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.audit.AuditRecord;
import wt.audit.eventinfo.ViewRepresentationsEventInfo;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.ExchangeContainer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.ViewEvent;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.viewmarkup.DerivedImage;

/**
 * Starts the services in this JVM and has the view recorder record the multi-object form of a view event of a
 * stored derived image (in a site container of the test's own): its audit record gets an event info with the name of the viewed representation.
 */
public class ViewRepresentationsEventRecorderTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void viewedRepresentationNameIsRecorded() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer site = InProcessServer.storeWithDomains("ViewAudit" + System.nanoTime());
			InProcessServer.setSiteContainer(site);
			DerivedImage image = (DerivedImage) PersistenceHelper.manager.store(DerivedImage.newDerivedImage("viewed" + System.nanoTime()));
			WTCollection records = null;
			try {
				ViewEvent event = (ViewEvent) new ViewEvent(ViewEvent.VIEW, image, image.getName(), "image.pvz").toMultiObjectEvent();
				WTArrayList targets = new WTArrayList();
				targets.add(image);
				records = new ViewRepresentationsEventRecorder().persistMultiObjectEvent(event, targets);
				assertEquals(1, records.size());
				QuerySpec infos = new QuerySpec(ViewRepresentationsEventInfo.class);
				infos.appendWhere(new SearchCondition(ViewRepresentationsEventInfo.class, "recordReference.key.id", SearchCondition.EQUAL,
						Long.valueOf(PersistenceHelper.getObjectIdentifier((AuditRecord) records.persistableIterator().next()).getId())), new int[] { 0 });
				QueryResult found = PersistenceHelper.manager.find(infos);
				assertEquals(1, found.size());
				ViewRepresentationsEventInfo info = (ViewRepresentationsEventInfo) found.nextElement();
				assertEquals(image.getName(), info.getRepresentationName());
				PersistenceServerHelper.manager.remove(info);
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
