package wt.ufid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.esi.ERPMaterialSet;
import wt.fc.PersistenceHelper;

/**
 * Starts the services as a method server does and asks the ufid service (103) for a stored object's ufid, which names
 * the object in the local repository, then gives it the ufid of another repository: each ufid finds the object until
 * the mapping is deleted.
 */
public class StandardUfidSrvServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void ufidsFindTheirObject() throws Exception {
		ERPMaterialSet set = (ERPMaterialSet) PersistenceHelper.manager.store(ERPMaterialSet.newERPMaterialSet());
		try {
			Ufid local = FederatableServerHelper.service.getUfid(set);
			assertEquals(FederatableServerHelper.service.getLocalRepository().getGuid(), local.getGuid());
			assertEquals(PersistenceHelper.getObjectIdentifier(set), PersistenceHelper.getObjectIdentifier(FederatableServerHelper.service.findCorrespondingObject(local)));
			Ufid remote = new Ufid("42", Repository.newRepository("remote" + System.nanoTime(), "elsewhere"));
			FederatableServerHelper.service.assignAndStoreUfid(set, remote);
			assertEquals(PersistenceHelper.getObjectIdentifier(set), PersistenceHelper.getObjectIdentifier(FederatableServerHelper.service.findCorrespondingObject(remote)));
			FederatableServerHelper.service.deleteUfid(set);
			assertNull(FederatableServerHelper.service.findCorrespondingObject(remote));
		}
		finally {
			PersistenceHelper.manager.delete(set);
		}
	}
}
