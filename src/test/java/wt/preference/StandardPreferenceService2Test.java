package wt.preference;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;

/**
 * Through PreferenceHelper.service: a client's own value wins over the value for every client
 * until that less specific value is locked.
 */
public class StandardPreferenceService2Test {

	private static final String DEFINITION = "/hb-pref/test/lockedSiteValue";

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void aLockedLessSpecificValueWins() throws Exception {
		PreferenceDefinition definition = (PreferenceDefinition) PersistenceHelper.manager
				.store(PreferenceDefinition.newPreferenceDefinition(DEFINITION, "default", String.class));
		try {
			assertEquals("default", PreferenceHelper.service.getValue(DEFINITION, "WINDCHILL"));
			PreferenceHelper.service.setValue(DEFINITION, "site", Boolean.FALSE);
			PreferenceHelper.service.setValue(DEFINITION, "WINDCHILL", "client", Boolean.FALSE);
			assertEquals("client", PreferenceHelper.service.getValue(DEFINITION, "WINDCHILL"));
			assertEquals("site", PreferenceHelper.service.getValue(DEFINITION, "OTHER"));
			PreferenceHelper.service.setValue(DEFINITION, "site", Boolean.TRUE);
			assertEquals("site", PreferenceHelper.service.getValue(DEFINITION, "WINDCHILL"));
		}
		finally {
			PreferenceHelper.service.deleteSitePreferenceInstance(DEFINITION, "WINDCHILL");
			PreferenceHelper.service.deleteSitePreferenceInstance(DEFINITION, null);
			PersistenceHelper.manager.delete(definition);
		}
	}
}
