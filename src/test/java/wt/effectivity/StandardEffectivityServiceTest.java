package wt.effectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and finds a stored configuration item by its name
 * through the effectivity service; an unknown name is refused.
 */
public class StandardEffectivityServiceTest {

	private static final EffectivityService SERVICE = ServiceFactory.getService(EffectivityService.class);

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void configurationItemIsFoundByName() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(SERVICE) instanceof StandardEffectivityService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "CI" + System.nanoTime();
			ConfigurationItem item = new ConfigurationItem();
			item.setName(name);
			item = (ConfigurationItem) PersistenceHelper.manager.store(item);
			try {
				ConfigurationItem found = SERVICE.findConfigurationItem(name);
				assertEquals(PersistenceHelper.getObjectIdentifier(item), PersistenceHelper.getObjectIdentifier(found));
				assertEquals(0, SERVICE.getEffectivities(found).size());
				try {
					SERVICE.findConfigurationItem(name + "-none");
					fail("an unknown configuration item was found");
				} catch (ConfigItemNotFoundException expected) {
				}
			} finally {
				PersistenceHelper.manager.delete(item);
			}
		}
	}
}
