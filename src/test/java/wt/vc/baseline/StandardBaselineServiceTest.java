package wt.vc.baseline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and keeps the members of a stored baseline through
 * BaselineHelper.service: a baseline holds one iteration of a master, so adding a second iteration replaces the first.
 */
public class StandardBaselineServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void newIterationReplacesTheOldOne() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			List<Persistable> stored = new ArrayList<Persistable>();
			ManagedBaseline baseline = new ManagedBaseline();
			PersistenceServerHelper.manager.insert(baseline);
			stored.add(baseline);
			try {
				WTPart first = WTPart.newWTPart("bl" + System.nanoTime(), "baseline part");
				WTPartMaster master = (WTPartMaster) first.getMaster();
				PersistenceServerHelper.manager.insert(master);
				stored.add(0, master);
				PersistenceServerHelper.manager.insert(first);
				stored.add(0, first);
				WTPart second = WTPart.newWTPart(master.getNumber(), master.getName());
				second.setMaster(master);
				PersistenceServerHelper.manager.insert(second);
				stored.add(0, second);

				BaselineHelper.service.addToBaseline(new WTArrayList(List.of(first)), baseline);
				BaselineHelper.service.addToBaseline(new WTArrayList(List.of(second)), baseline);
				QueryResult items = BaselineHelper.service.getBaselineItems(baseline);
				assertEquals(1, items.size());
				assertTrue(PersistenceHelper.isEquivalent(second, (Persistable) items.nextElement()));
				assertFalse(BaselineHelper.service.isInBaseline(first, baseline));

				BaselineHelper.service.removeFromBaseline(new WTArrayList(List.of(second)), baseline);
				assertEquals(0, BaselineHelper.service.getBaselineItems(baseline).size());
			} finally {
				for (QueryResult links = PersistenceHelper.manager.navigate(baseline, BaselineMember.BASELINEABLE_ROLE, BaselineMember.class, false); links
						.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
				for (Persistable object : stored)
					PersistenceServerHelper.manager.remove(object);
			}
		}
	}
}
