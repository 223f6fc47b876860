package wt.fv.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fv.FvClusterServerHelper;
import wt.fv.FvFolder;
import wt.fv.FvHost;
import wt.fv.FvHostType;
import wt.fv.FvVault;
import wt.fv.configurator.FolderDesc;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;

/**
 * Starts the services as a method server does and asks the replica service (604) for the description of a stored
 * vault folder by its id, as a replica site asks its master: its name and its vault's, and no mount on this host (once
 * there is a local master site, this server is a file server host of it).
 */
public class StandardReplicaServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void describesAFolderById() throws Exception {
		String name = "replica" + System.nanoTime();
		Site site = Site.newSite();
		site.setName(name);
		site.setUrl("http://localhost/" + name);
		site = (Site) PersistenceHelper.manager.store(site);
		FvVault vault = FvVault.newFvVault();
		vault.setName(name);
		vault.setSite(site);
		vault = (FvVault) PersistenceHelper.manager.store(vault);
		FvFolder folder = FvFolder.newFvFolder();
		folder.setName(name + "-folder");
		folder.setVaultReference(ObjectReference.newObjectReference(vault));
		folder = (FvFolder) PersistenceHelper.manager.store(folder);
		Site local = InterSvrComHelper.service.getLocalSite();
		FvHost host = local == null ? null : FvClusterServerHelper.createHost(local, local.getDomainRef(), FvHostType.CLUSTER_NODE, "localhost");
		try {
			long id = PersistenceHelper.getObjectIdentifier(folder).getId();
			FolderDesc desc = ReplicaServerHelper.service.getFolderDescById(site.getUrl(), id);
			assertEquals(id, desc.getId());
			assertEquals(name + "-folder", desc.getName());
			assertEquals(name, desc.getVaultDesc().getName());
			assertNull(desc.getPath());
			assertNull(ReplicaServerHelper.service.getFolderDescById(site.getUrl(), -id));
		}
		finally {
			if (host != null)
				PersistenceHelper.manager.delete(host);
			PersistenceHelper.manager.delete(folder);
			PersistenceHelper.manager.delete(vault);
			PersistenceHelper.manager.delete(site);
		}
	}
}
