package wt.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A user's part config spec saved through WTPartHelper.service is found again from the database and
 * replaces the one saved before.
 */
public class WTPartConfigSpecStoreTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static QueryResult savedSpecs(WTPrincipal principal) throws Exception {
		QuerySpec spec = new QuerySpec(WTPartConfigSpec.class);
		spec.appendWhere(new SearchCondition(WTPartConfigSpec.class, WTPartConfigSpec.PRINCIPAL_REFERENCE + ".key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(principal).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}

	@Test
	public void savedSpecIsFoundAndReplaced() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPrincipal user = SessionHelper.manager.getPrincipal();
			WTPartConfigSpec first = WTPartHelper.service.saveWTPartConfigSpec(WTPartConfigSpec.newWTPartConfigSpec());
			WTPartConfigSpec second = WTPartConfigSpec.newWTPartConfigSpec();
			second.setStandardActive(false);
			second.setBaselineActive(true);
			second = WTPartHelper.service.saveWTPartConfigSpec(second);
			try {
				WTPartConfigSpec found = WTPartHelper.service.findWTPartConfigSpec();
				assertTrue(PersistenceHelper.isEquivalent(second, found));
				assertTrue(found.isBaselineActive());
				assertFalse(found.isStandardActive());
				assertFalse(PersistenceHelper.isEquivalent(first, found));
				assertEquals(1, savedSpecs(user).size());
			} finally {
				for (QueryResult left = savedSpecs(user); left.hasMoreElements();)
					PersistenceHelper.manager.delete((WTPartConfigSpec) left.nextElement());
			}
		}
	}
}
