package wt.viewmarkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.ExchangeContainer;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and links a clash markup to its clash report
 * through the view markup service, which refuses a clash given as the report; stores a markup on a derived image, which
 * answers the stored markups and lets the markup's locker store it again.
 */
public class StandardViewMarkUpServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() throws Exception {
		InProcessServer.stop();
	}

	@Test
	public void clashIsLinkedToItsReport() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			MarkUp clash = store("clash", MarkUpType.CLASH);
			MarkUp report = store("report", MarkUpType.CLASH_REPORT);
			ClashToClashReportLink link = null;
			try {
				try {
					ViewMarkUpHelper.service.createClashToClashReportLink(clash, report, "c", null, null, null, null, null, null, null, null,
							null, null, true);
					fail("a clash was taken as a clash report");
				}
				catch (ViewMarkUpException e) {
				}
				link = ViewMarkUpHelper.service.createClashToClashReportLink(report, clash, "c", "hard", Double.valueOf(0.5), null, null, null,
						null, null, null, null, "b1", true);
				QueryResult links = ViewMarkUpHelper.service.getClashToClashReportLinks(report);
				assertEquals(1, links.size());
				ClashToClashReportLink found = (ClashToClashReportLink) links.nextElement();
				assertEquals(0.5, found.getSeverity().doubleValue(), 0);
				assertEquals("b1", found.getBlock());
				assertEquals(PersistenceHelper.getObjectIdentifier(clash), PersistenceHelper.getObjectIdentifier(found.getClash()));
				assertFalse(ViewMarkUpHelper.service.getClashToClashReportLinks(clash).hasMoreElements());
			}
			finally {
				if (link != null)
					PersistenceHelper.manager.delete(link);
				PersistenceHelper.manager.delete(clash);
				PersistenceHelper.manager.delete(report);
			}
		}
	}

	@Test
	public void storedMarkUpsAreReturnedAndTheirLockerMayStoreThemAgain() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer site = InProcessServer.storeWithDomains("MarkUpLock" + System.nanoTime());
			InProcessServer.setSiteContainer(site);
			DerivedImage image = (DerivedImage) PersistenceHelper.manager.store(DerivedImage.newDerivedImage("marked" + System.nanoTime()));
			WTMarkUp markUp = WTMarkUp.newWTMarkUp("note" + System.nanoTime());
			markUp.setMarkUpType(MarkUpType.CLASH);
			WTArrayList markUps = new WTArrayList();
			markUps.add(markUp);
			try {
				WTCollection stored = ViewMarkUpHelper.service.storeMarkUps(image, markUps);
				assertEquals(1, stored.size());
				Object first = stored.persistableIterator().next();
				assertTrue(String.valueOf(first), first instanceof MarkUp);
				ViewMarkUpHelper.service.lockMarkUp((MarkUp) first);
				MarkUp locked = (MarkUp) PersistenceHelper.manager.refresh((MarkUp) first);
				assertTrue(PersistenceHelper.isPersistent(ViewMarkUpHelper.service.storeMarkUp(image, locked)));
			}
			finally {
				for (QueryResult links = PersistenceHelper.manager.navigate(image, TheMarkUpTheViewable.THE_MARK_UP_ROLE, TheMarkUpTheViewable.class, false); links.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
				if (PersistenceHelper.isPersistent(markUp))
					PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(markUp));
				PersistenceHelper.manager.delete(image);
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains(site);
			}
		}
	}

	private static MarkUp store(String name, MarkUpType type) throws Exception {
		WTMarkUp markUp = WTMarkUp.newWTMarkUp(name + System.nanoTime());
		markUp.setMarkUpType(type);
		return (MarkUp) PersistenceHelper.manager.store(markUp);
	}
}
