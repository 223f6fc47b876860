package wt.esi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.part.WTPartMaster;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM, finds a part master's ERP material set
 * and its material by revision through ERPMaterialHelper.service, and checks that deleting the set
 * deletes its materials.
 */
public class StandardERPMaterialServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void materialSetIsFoundFromTheMasterAndDeletingItDeletesItsMaterials() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(ERPMaterialHelper.service) instanceof StandardERPMaterialService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPartMaster master = WTPartMaster.newWTPartMaster();
			master.setNumber("erp" + System.nanoTime());
			master.setName("erp part");
			master = (WTPartMaster) PersistenceHelper.manager.store(master);
			ERPMaterialSet set = (ERPMaterialSet) PersistenceHelper.manager.store(ERPMaterialSet.newERPMaterialSet());
			ERPMaterialLink link = (ERPMaterialLink) PersistenceHelper.manager.store(ERPMaterialLink.newERPMaterialLink(master, set));
			long setId = PersistenceHelper.getObjectIdentifier(set).getId();
			ERPMaterial material = (ERPMaterial) PersistenceHelper.manager.store(ERPMaterial.newERPMaterial(setId, "A"));
			try {
				assertEquals(PersistenceHelper.getObjectIdentifier(set), PersistenceHelper.getObjectIdentifier(ERPMaterialHelper.service.findERPMaterialSet(master)));
				assertEquals(PersistenceHelper.getObjectIdentifier(material), PersistenceHelper.getObjectIdentifier(ERPMaterialHelper.service.findERPMaterial(setId, "A")));
				assertNull(ERPMaterialHelper.service.findERPMaterial(setId, "B"));

				PersistenceHelper.manager.delete(link);
				PersistenceHelper.manager.delete(set);
				assertNull(ERPMaterialHelper.service.findERPMaterial(setId, "A"));
			} finally {
				PersistenceHelper.manager.delete(master);
			}
		}
	}
}
