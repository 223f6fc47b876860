package wt.fv.master;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.intersvrcom.Site;
import wt.query.QuerySpec;
import wt.query.SearchCondition;

/**
 * Starts the services as a method server does and resets a replica vault through MasterHelper.service as the
 * file vault administrator does: undelivered items go first, then every replicated item of the site.
 */
public class StandardMasterServiceTest {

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

	private static void item(ReplicaFolder folder, String status) throws Exception {
		ReplicatedItem item = ReplicatedItem.newReplicatedItem();
		item.setFolder(folder);
		item.setReplication(ReplicationStatus.toReplicationStatus(status));
		PersistenceHelper.manager.store(item);
	}

	private static int items(ReplicaFolder folder) throws Exception {
		QuerySpec qs = new QuerySpec(ReplicatedItem.class);
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, ReplicatedItem.FOLDER_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(folder).getId()), new int[] { 0 });
		QueryResult found = PersistenceHelper.manager.find(qs);
		return found.size();
	}

	@Test
	public void resetUndeliveredThenReplication() throws Exception {
		Site site = Site.newSite();
		site.setName("replica" + System.nanoTime());
		site.setUrl("http://localhost/replica" + System.nanoTime());
		site = (Site) store(site);
		ReplicaVault vault = ReplicaVault.newReplicaVault();
		vault.setName("vault" + System.nanoTime());
		vault.setSite(site);
		vault = (ReplicaVault) store(vault);
		ReplicaFolder folder = ReplicaFolder.newReplicaFolder();
		folder.setName("folder" + System.nanoTime());
		folder = MasterHelper.service.addFolder(vault, folder);
		stored.add(0, folder);
		assertEquals(1, MasterHelper.service.getRemoteVaults(site).size());
		assertEquals(1, MasterHelper.service.getFolders(site, null).size());
		item(folder, "IN_TRANSIT");
		item(folder, "REPLICATED");
		MasterHelper.service.purgeReplicatedItems(site, null, false);
		assertEquals(1, items(folder));
		MasterHelper.service.purgeReplicatedItems(site, vault, true);
		assertEquals(0, items(folder));
	}
}
