package wt.vc.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.part.WTPart;

/**
 * Starts the services of wt.services.properties in this JVM and asks the view service for the
 * site's views (wt.vc.views.siteViews), which it stores the first time.
 */
public class StandardViewServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void siteViewsAreStoredOnceInSortOrder() throws Exception {
		View engineering = ViewHelper.service.getView("Engineering");
		assertNotNull(engineering);
		assertNull(ViewHelper.service.getView("No such view"));
		List<String> names = new ArrayList<String>();
		for (View view : ViewHelper.service.getAllViews())
			names.add(view.getName());
		assertEquals(1, names.stream().filter("Engineering"::equals).count());
		assertEquals(names.indexOf("Engineering") + 1, names.indexOf("Manufacturing"));
	}

	@Test
	public void branchTakesTheOtherViewAndVariations() throws Exception {
		WTPart part = WTPart.newWTPart("airplane", "747");
		ViewHelper.assignToView(part, ViewHelper.service.getView("Engineering"));
		ViewManageable branch = ViewHelper.service.newBranchForViewAndVariations(part, "Manufacturing", Variation1.getVariation1Set()[0], null);
		assertNotSame(part, branch);
		assertEquals("Manufacturing", branch.getViewName());
		assertEquals(Variation1.getVariation1Set()[0], branch.getVariation1());
		assertEquals("Engineering", part.getViewName());
		assertTrue(ViewHelper.areViewVariationsDifferent(part, branch));
	}

	@Test(expected = ViewException.class)
	public void branchIntoUnknownViewFails() throws Exception {
		ViewHelper.service.newBranchForViewAndVariations(WTPart.newWTPart("airplane", "747"), "No such view", null, null);
	}
}
