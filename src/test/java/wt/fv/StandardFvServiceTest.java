package wt.fv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.httpgw.HTTPRequestImpl;
import wt.httpgw.HTTPServletResponse;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Starts the services as a method server does and asks the file vault service for the folders of
 * a site without naming a vault, as FolderToRootFolderConverter's listing does: the folders of all
 * the site's vaults come back, and none of another site's. A replica site is deleted, as SiteManager's Delete does it:
 * on the way its users' preferred site is read through the shipped site preference definition. A call sent to a
 * remote site, and a replica's request to pull its threshold, leave access enforcement as they found it.
 */
public class StandardFvServiceTest {

	private static List<Persistable> stored = new ArrayList<Persistable>();

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() throws Exception {
		try {
			for (Persistable object : stored)
				PersistenceHelper.manager.delete(object);
		}
		finally {
			InProcessServer.stop();
		}
	}

	private static Persistable store(Persistable object) throws Exception {
		object = PersistenceHelper.manager.store(object);
		stored.add(0, object);
		return object;
	}

	private static FvFolder folderOf(Site site) throws Exception {
		FvVault vault = FvVault.newFvVault();
		vault.setName("vault" + System.nanoTime());
		vault.setSite(site);
		vault = (FvVault) store(vault);
		FvFolder folder = FvFolder.newFvFolder();
		folder.setName("folder" + System.nanoTime());
		folder.setVaultReference(ObjectReference.newObjectReference(vault));
		return (FvFolder) store(folder);
	}

	private static Site site(String name) throws Exception {
		Site site = Site.newSite();
		site.setName(name + System.nanoTime());
		site.setUrl("http://localhost/" + site.getName());
		return (Site) store(site);
	}

	@Test
	public void foldersOfASiteWithoutAVault() throws Exception {
		Site site = site("fv");
		FvFolder first = folderOf(site);
		FvFolder second = folderOf(site);
		folderOf(site("other"));
		List<ObjectIdentifier> found = new ArrayList<ObjectIdentifier>();
		for (Object folder : (Vector) FvHelper.service.getAllFolders(site, null))
			found.add(PersistenceHelper.getObjectIdentifier((Persistable) folder));
		assertEquals(2, found.size());
		assertEquals(true, found.contains(PersistenceHelper.getObjectIdentifier(first)));
		assertEquals(true, found.contains(PersistenceHelper.getObjectIdentifier(second)));
	}

	@Test
	public void aReplicaSiteIsDeleted() throws Exception {
		Site site = Site.newSite();
		site.setName("replica" + System.nanoTime());
		site.setUrl("http://localhost/" + site.getName());
		site.setReplica(true);
		site = (Site) store(site);
		PersistenceHelper.manager.delete(site);
		stored.remove(site);
		assertNull(InterSvrComHelper.service.getSite(site.getUrl()));
	}

	@Test
	public void sendingToARemoteSiteRestoresAccessEnforcement() throws Exception {
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(true);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			MasterReplicaDataBindingController.WrmfSupport.sendToRemote("http://localhost:1/wt", MasterReplicaDataBindingController.class.getName(),
					"recieveAckFromRemoteSite", new String[0], new Serializable[0]);
		}
		catch (WTException e) {
		}
		assertTrue(SessionServerHelper.manager.setAccessEnforced(enforced));
	}

	@Test
	public void pullingAThresholdFromAReplicaRestoresAccessEnforcement() throws Exception {
		Properties cgi = new Properties();
		cgi.put("cgi.query_string", "siteName=replica" + System.nanoTime());
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(true);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			MasterReplicaDataBindingController.pullThresholdFromReplica(new HTTPRequestImpl(cgi, null), new HTTPServletResponse(response));
		}
		catch (WTException e) {
		}
		assertTrue(SessionServerHelper.manager.setAccessEnforced(enforced));
	}
}
