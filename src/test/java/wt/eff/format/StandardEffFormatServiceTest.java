package wt.eff.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.services.ServiceFactory;

/**
 * Starts the services of wt.services.properties in this JVM and validates date effectivity ranges through
 * EffFormatHelper.service: a valid range passes, a start after the end and a text that is no date are refused.
 */
public class StandardEffFormatServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void dateRangesAreCheckedForOrderAndForm() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(EffFormatHelper.service) instanceof StandardEffFormatService);
		EffState state = new EffState(EffType.DATE, null, null);
		assertEquals("", EffFormatHelper.service.validateRangeValues(new EffRangeValues("2024-01-01", "2024/02/01"), state));
		String reversed = EffFormatHelper.service.validateRangeValues(new EffRangeValues("2024-03-01", "2024-02-01"), state);
		assertTrue(reversed, reversed.contains("2024-03-01") && reversed.contains("2024-02-01"));
		String invalid = EffFormatHelper.service.validateRangeValues(new EffRangeValues("2024-13-45"), state);
		assertTrue(invalid, invalid.length() > 0);
	}
}
