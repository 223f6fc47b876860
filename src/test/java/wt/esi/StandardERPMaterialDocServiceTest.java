package wt.esi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.enterprise.RevisionControlled;
import wt.folder.Cabinet;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services as a method server does and describes the ERP material of a part's revision by a document: the
 * ERP material document service (520) answers the document for the part.
 */
public class StandardERPMaterialDocServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void describeDocumentOfAPart() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			List<Persistable> stored = new ArrayList<Persistable>();
			String name = "ErpDocTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", WTContainerRef.newWTContainerRef(container));
			WTPart part = WTPart.newWTPart(name, "erp doc part");
			WTDocument document = WTDocument.newWTDocument();
			((WTDocumentMaster) document.getMaster()).setNumber(name);
			((WTDocumentMaster) document.getMaster()).setName("erp doc");
			RevisionControlled[] iterations = { part, document };
			try {
				for (int i = 0; i < iterations.length; i++) {
					WTContainerHelper.setContainer((WTContained) iterations[i], WTContainerRef.newWTContainerRef(container));
					FolderHelper.assignLocation((FolderEntry) iterations[i], cabinet);
					iterations[i] = (RevisionControlled) PersistenceHelper.manager.store(iterations[i]);
				}
				part = (WTPart) iterations[0];
				document = (WTDocument) iterations[1];
				ERPMaterialSet set = (ERPMaterialSet) insert(ERPMaterialSet.newERPMaterialSet());
				stored.add(0, set);
				stored.add(0, insert(ERPMaterialLink.newERPMaterialLink((WTPartMaster) part.getMaster(), set)));
				ERPMaterial material = (ERPMaterial) insert(ERPMaterial.newERPMaterial(PersistenceHelper.getObjectIdentifier(set).getId(),
						part.getVersionIdentifier().getValue()));
				stored.add(0, material);
				stored.add(0, insert(ERPMaterialDocumentDescribeLink.newERPMaterialDocumentDescribeLink(material, document)));
				WTArrayList parts = new WTArrayList();
				parts.add(part);
				WTKeyedMap documents = ServiceFactory.getService(ERPMaterialDocService.class).getAssociatedDescribeDocuments(parts, null);
				assertEquals(1, documents.size());
				assertTrue(((WTCollection) documents.get(part)).contains(document));
			}
			finally {
				for (Persistable each : stored)
					PersistenceServerHelper.manager.remove(each);
				for (RevisionControlled iteration : iterations) {
					if (PersistenceHelper.isPersistent(iteration))
						InProcessServer.removeWithBranch(iteration);
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static Persistable insert(Persistable object) throws Exception {
		PersistenceServerHelper.manager.insert(object);
		return object;
	}
}
