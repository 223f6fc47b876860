package wt.associativity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.collections.WTArrayList;
import wt.filter.NavigationCriteria;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartStandardConfigSpec;
import wt.services.ServiceFactory;
import wt.vc.config.ConfigSpec;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;

/**
 * Starts the services of wt.services.properties in this JVM and reads the expansion views of navigation criteria
 * through IteratedNavigationCriteriaHelper.service: one view for each part config spec, in their order.
 */
public class StandardIteratedNavigationCriteriaServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void expansionViewsFollowTheConfigSpecs() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(IteratedNavigationCriteriaHelper.service) instanceof StandardIteratedNavigationCriteriaService);
		View engineering = ViewHelper.service.getView("Engineering");
		View manufacturing = ViewHelper.service.getView("Manufacturing");
		NavigationCriteria criteria = NavigationCriteria.newNavigationCriteria();
		criteria.setConfigSpecs(Arrays.<ConfigSpec> asList(standard(engineering), standard(manufacturing), standard(engineering)));
		NCServerHolder holder = new NCServerHolder(criteria);

		View[] views = IteratedNavigationCriteriaHelper.service.getExpansionCriteriaViews(holder);
		assertEquals(3, views.length);
		assertEquals("Engineering", views[0].getName());
		assertEquals("Manufacturing", views[1].getName());
		assertEquals("Engineering", views[2].getName());
		assertEquals(0, IteratedNavigationCriteriaHelper.service.processLatest(new WTArrayList(), holder).size());
	}

	private static WTPartConfigSpec standard(View view) throws Exception {
		return WTPartConfigSpec.newWTPartConfigSpec(null, null, WTPartStandardConfigSpec.newWTPartStandardConfigSpec(view, null));
	}
}
