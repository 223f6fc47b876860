package wt.intersvrcom;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;

/**
 * Starts the services as a method server does and stores a site: the inter-server communication service (260) finds
 * it by its URL, whatever its case.
 */
public class StandardInterSvrComServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsASiteByItsUrl() throws Exception {
		String url = "http://localhost/isc" + System.nanoTime();
		Site site = Site.newSite();
		site.setName("isc" + System.nanoTime());
		site.setUrl(url);
		site = (Site) PersistenceHelper.manager.store(site);
		try {
			assertEquals(PersistenceHelper.getObjectIdentifier(site), PersistenceHelper.getObjectIdentifier(InterSvrComHelper.service.getSite(url.toUpperCase())));
		}
		finally {
			PersistenceHelper.manager.delete(site);
		}
	}
}
