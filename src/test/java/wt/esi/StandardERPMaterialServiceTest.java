package wt.esi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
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

	@Test
	public void loadedDescribeLinkJoinsTheMaterialOfAPartToADocument() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "ErpLoadTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			WTPartMaster master = WTPartMaster.newWTPartMaster();
			master.setNumber("ERP" + System.nanoTime());
			master.setName("erp part");
			master = (WTPartMaster) PersistenceHelper.manager.store(master);
			ERPMaterialSet set = (ERPMaterialSet) PersistenceHelper.manager.store(ERPMaterialSet.newERPMaterialSet());
			ERPMaterialLink link = (ERPMaterialLink) PersistenceHelper.manager.store(ERPMaterialLink.newERPMaterialLink(master, set));
			ERPMaterial material = (ERPMaterial) PersistenceHelper.manager.store(ERPMaterial.newERPMaterial(PersistenceHelper.getObjectIdentifier(set).getId(), "A"));
			WTDocument document = null;
			try {
				Map<String, String> form = new HashMap<String, String>();
				form.put("Number", "DOC" + System.nanoTime());
				form.put("Name", "drawing");
				form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
				document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
				InProcessServer.load(Arrays.asList(
						"ERPMaterialDocumentDescribeLink~create~wt.esi.LoadERPMaterial.createERPMaterialDocumentDescribeLink~partNumber~erpMaterialRevisionLabel~childNumber"),
						Arrays.asList("ERPMaterialDocumentDescribeLink," + master.getNumber() + ",A," + document.getNumber()), null, new Hashtable());
				QueryResult links = PersistenceHelper.manager.navigate(material, ERPMaterialDocumentDescribeLink.DESCRIBED_BY_ROLE, ERPMaterialDocumentDescribeLink.class, false);
				ERPMaterialDocumentDescribeLink describeLink = (ERPMaterialDocumentDescribeLink) links.nextElement();
				assertEquals(PersistenceHelper.getObjectIdentifier(document), PersistenceHelper.getObjectIdentifier(describeLink.getDescribedBy()));
				PersistenceServerHelper.manager.remove(describeLink);
			} finally {
				if (document != null)
					InProcessServer.removeWithBranch(document);
				PersistenceHelper.manager.delete(material);
				PersistenceHelper.manager.delete(link);
				PersistenceHelper.manager.delete(set);
				PersistenceHelper.manager.delete(master);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
