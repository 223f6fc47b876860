package wt.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.filter.compare.NavCriteriaComparisonResult;
import wt.filter.compare.NavCriteriaDifference;
import wt.filter.compare.NavCriteriaDifferenceType;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.preference.PreferenceDefinition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.config.ConfigSpec;

/**
 * Starts the services of wt.services.properties in this JVM and has the navigation criteria service save a criteria
 * for the signed-in user, find it by name, show it in the user's list, compare it with a changed copy read back from
 * JSON, and delete it.
 */
public class StandardNavigationCriteriaServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void criteriaIsSavedFoundComparedAndDeleted() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "criteria" + System.nanoTime();
			NavigationCriteria criteria = NavigationCriteria.newNavigationCriteria();
			criteria.setName(name);
			criteria.setConfigSpecs(new ArrayList<ConfigSpec>());
			criteria.setFilters(new ArrayList<NavigationFilter2>());
			criteria = NavigationCriteriaHelper.service.saveNavigationCriteria(criteria);
			try {
				NavigationCriteria found = NavigationCriteriaHelper.service.getNavigationCriteria(name);
				assertNotNull(found);
				assertTrue(PersistenceHelper.isEquivalent(SessionHelper.manager.getPrincipal(), found.getOwner()));
				WTUser user = (WTUser) SessionHelper.manager.getPrincipal();
				assertTrue(NavigationCriteriaServerHelper.isShowNavCriteriaLinkExists(user, found));
				NavigationCriteriaHelper.service.toggleShowHideNavCriteria(
						Collections.singleton(PersistenceHelper.getObjectIdentifier(found)));
				assertFalse(NavigationCriteriaServerHelper.isShowNavCriteriaLinkExists(user, found));

				NavigationCriteria copy = NavigationCriteriaHelper.service.getNavigationCriteriaFromJSON(
						NavigationCriteriaHelper.service.getJSONFromNavigationCriteria(found));
				assertEquals(name, copy.getName());
				assertTrue(NavigationCriteriaHelper.service.compare(found, copy).isEquivalent());
				copy.setCentricity(!found.isCentricity());
				NavCriteriaComparisonResult result = NavigationCriteriaHelper.service.compare(found, copy);
				assertEquals(Collections.singleton(new NavCriteriaDifference(NavCriteriaDifferenceType.ATTRIBUTE_VALUE, "centricity")),
						result.getDifferences());
			}
			finally {
				NavigationCriteriaHelper.service.deleteNavigationCriteria(criteria);
			}
			assertNull(NavigationCriteriaHelper.service.getNavigationCriteria(name));
		}
	}

	@Test
	public void defaultCriteriaIsKeptPerApplication() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			PersistenceHelper.manager.store(PreferenceDefinition.newPreferenceDefinition(
					NavCriteriaContext.USER_DEFAULT_FILTER_PREFERENCE, null, String.class));
			NavCriteriaContext context = new NavCriteriaContext();
			context.setApplicationName("partstructure");
			context.getMap().put(NavCriteriaContext.USER_DEFAULT_FILTER_OID, "OR:wt.filter.NavigationCriteria:2");
			NavigationCriteriaHelper.service.setUserDefaultNavCriteria(context);
			context.setApplicationName("structure");
			context.getMap().put(NavCriteriaContext.USER_DEFAULT_FILTER_OID, "OR:wt.filter.NavigationCriteria:1");
			NavigationCriteriaHelper.service.setUserDefaultNavCriteria(context);
			assertEquals("OR:wt.filter.NavigationCriteria:1", NavigationCriteriaHelper.service.getUserDefaultNavCriteriaId(context));
		} finally {
			transaction.rollback();
		}
	}
}
