package wt.fedInfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.esi.ERPMaterialSet;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.ufid.Repository;

/**
 * Starts the services as a method server does and asks the federation infrastructure service (240) for the repository
 * status of a stored federatable object: the status stored for it comes back, and none for another federation state.
 */
public class StandardFederationInfrastructureServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void statusOfAFederatableObject() throws Exception {
		ERPMaterialSet set = (ERPMaterialSet) PersistenceHelper.manager.store(ERPMaterialSet.newERPMaterialSet());
		Repository repository = (Repository) PersistenceHelper.manager.store(Repository.newRepository("fedInfra" + System.nanoTime(), "elsewhere"));
		FederatableRepositoryStatus status = new FederatableRepositoryStatus();
		status.setRepository(repository);
		status.setFederatable(set);
		status.setFederationState("SHARED");
		status = (FederatableRepositoryStatus) PersistenceHelper.manager.store(status);
		try {
			WTArrayList objects = new WTArrayList();
			objects.add(set);
			Collection<FederatableRepositoryStatus> found = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(objects);
			assertEquals(1, found.size());
			assertEquals(PersistenceHelper.getObjectIdentifier(repository), PersistenceHelper.getObjectIdentifier(found.iterator().next().getRepository()));
			assertTrue(FederationInfrastructureHelper.service.getFederatableRepositoryStatus(objects, "OTHER").isEmpty());
		}
		finally {
			PersistenceHelper.manager.delete(status);
			PersistenceHelper.manager.delete(repository);
			PersistenceHelper.manager.delete(set);
		}
	}
}
