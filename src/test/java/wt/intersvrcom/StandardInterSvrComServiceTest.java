package wt.intersvrcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fv.FvVault;
import wt.method.MethodServerImpl;

/**
 * Starts the services as a method server does and stores a site: the inter-server communication service (260) finds
 * it by its URL, whatever its case. The full service (wt.intersvrcom.ultraLight=false) keeps each site's imported public
 * key, generates a site's key pair of 2048 bits, refuses a second site with the URL of another, and its site monitor reports a site that does not respond with
 * the vaults it affects once the server is ready, as a method server signals it after starting its services.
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

	@Test
	public void theCacheFindsASiteByItsUrlInAnyCase() throws Exception {
		Site site = site();
		try {
			assertEquals(PersistenceHelper.getObjectIdentifier(site), PersistenceHelper.getObjectIdentifier(StandardInterSvrComService.getSiteInfoCache().getCachedSite(site.getUrl().toUpperCase())));
		}
		finally {
			PersistenceHelper.manager.delete(site);
		}
	}

	private static Site site() throws Exception {
		Site site = Site.newSite();
		site.setName("isc" + System.nanoTime());
		site.setUrl("http://localhost/" + site.getName());
		return (Site) PersistenceHelper.manager.store(site);
	}

	@Test
	public void importsTheKeysOfSitesAndRefusesADuplicateUrl() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(512);
		Timestamp generated = new Timestamp(System.currentTimeMillis());
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(key)) {
			out.writeObject(generator.generateKeyPair().getPublic().getEncoded());
			out.writeObject(generated);
		}
		Site first = site();
		Site second = site();
		try {
			InterSvrComHelper.service.importKey(first, key.toByteArray());
			second = InterSvrComHelper.service.importKey(second, key.toByteArray());
			assertEquals(generated, InterSvrComHelper.service.getLastUpdated((Site) PersistenceHelper.manager.refresh(second)));
			Site duplicate = Site.newSite();
			duplicate.setName("isc" + System.nanoTime());
			duplicate.setUrl(first.getUrl());
			try {
				PersistenceHelper.manager.store(duplicate);
				fail("a second site stored with the URL " + first.getUrl());
			}
			catch (URLExistsException expected) {
			}
		}
		finally {
			PersistenceHelper.manager.delete(first);
			PersistenceHelper.manager.delete(second);
		}
	}

	@Test
	public void theSiteMonitorReportsTheVaultsOfASiteThatDoesNotRespond() throws Exception {
		Site site = Site.newSite();
		site.setName("isc" + System.nanoTime());
		site.setUrl("http://localhost:1/" + site.getName());
		site = (Site) PersistenceHelper.manager.store(site);
		FvVault vault = FvVault.newFvVault();
		vault.setName(site.getName());
		vault.setSite(site);
		vault = (FvVault) PersistenceHelper.manager.store(vault);
		try {
			Method signalReady = MethodServerImpl.class.getDeclaredMethod("signalReady");
			signalReady.setAccessible(true);
			signalReady.invoke(null);
			SiteMonitor monitor = SiteMonitor.getInstance();
			monitor.setPingIntervalSeconds(1);
			for (int i = 0; i < 100 && monitor.getSiteStatus(site.getUrl()) == null; i++)
				Thread.sleep(100);
			assertEquals("SITE NOT RESPONDING", monitor.getSiteStatus(site.getUrl()));
			CompositeData info = monitor.getSiteStatusInfo();
			assertTrue(Arrays.asList((String[]) info.get("unreachableSiteNames")).contains(site.getName()));
			CompositeData row = ((TabularData) info.get("siteStatusData")).get(new Object[] { site.getUrl() });
			assertTrue(String.valueOf(row.get("vaultsAffected")), ((String) row.get("vaultsAffected")).startsWith(site.getName()));
		}
		finally {
			PersistenceHelper.manager.delete(vault);
			PersistenceHelper.manager.delete(site);
		}
	}

	@Test
	public void generatesAKeyPairOf2048Bits() throws Exception {
		Site site = site();
		try {
			site = InterSvrComHelper.service.generateKeyPair(site);
			RSAPublicKey key = (RSAPublicKey) InterSvrComHelper.service.getSiteSecurity(site.getSecurityReference()).getPub();
			assertEquals(2048, key.getModulus().bitLength());
		}
		finally {
			PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(site));
		}
	}
}
