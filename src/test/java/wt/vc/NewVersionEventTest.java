package wt.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMDocumentMaster;
import wt.epm.ReviseOptions;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.ShareKind;
import wt.inf.sharing.SharedContainerMap;
import wt.part.WTPart;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A revise of a part and a CAD document (EPMDocumentHelper.service.reviseAll) stores each new version on a new branch,
 * and a new version of a document is stored on a new branch too; the version control service sends NEW_VERSION for
 * them, and the data sharing service's listener moves the document's revision share onto its new version.
 */
public class NewVersionEventTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static ExchangeContainer newContainer(String name) throws Exception {
		ExchangeContainer container = ExchangeContainer.newExchangeContainer();
		container.setName(name);
		container.setSharingEnabled(true);
		container.getContainerInfo().setAdministratorsRef(SessionHelper.manager.getPrincipalReference());
		return InProcessServer.storeWithOrganization(container);
	}

	@Test
	public void reviseSendsNewVersion() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "NewVersionTest" + System.nanoTime();
			ExchangeContainer container = newContainer(name);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			ExchangeContainer site = InProcessServer.storeWithDomains(name + "site");
			try {
				InProcessServer.setSiteContainer(site);
				Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
				WTPart part = WTPart.newWTPart(name, "part");
				WTContainerHelper.setContainer(part, containerRef);
				FolderHelper.assignLocation(part, cabinet);
				part = (WTPart) PersistenceHelper.manager.store(part);
				EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
				master.setNumber(name);
				master.setName(name);
				master.setCADName(name + ".prt");
				master.setContainerReference(containerRef);
				EPMDocument document = EPMDocument.newEPMDocument();
				document.setMaster((EPMDocumentMaster) PersistenceHelper.manager.store(master));
				WTContainerHelper.setContainer(document, containerRef);
				FolderHelper.assignLocation(document, cabinet);
				document = (EPMDocument) PersistenceHelper.manager.store(document);

				ExchangeContainer target = newContainer(name + "target");
				WTContainerRef targetRef = WTContainerRef.newWTContainerRef(target);
				try {
					WTKeyedMap batch = new WTKeyedHashMap();
					batch.put(part, new ReviseOptions());
					batch.put(document, new ReviseOptions());
					WTKeyedMap revised = EPMDocumentHelper.service.reviseAll(batch);
					assertEquals("B", VersionControlHelper.getVersionIdentifier((Versioned) revised.get(part)).getValue());
					assertEquals("B", VersionControlHelper.getVersionIdentifier((Versioned) revised.get(document)).getValue());

					WTDocument shared = WTDocument.newWTDocument();
					((WTDocumentMaster) shared.getMaster()).setNumber(name);
					((WTDocumentMaster) shared.getMaster()).setName("shared");
					WTContainerHelper.setContainer(shared, containerRef);
					FolderHelper.assignLocation(shared, cabinet);
					shared = (WTDocument) PersistenceHelper.manager.store(shared);
					WTHashSet documents = new WTHashSet();
					documents.add(shared);
					DataSharingHelper.service.createShares(documents, targetRef, null, ShareKind.REVISION, null, false, false);
					WTDocument next = (WTDocument) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(shared));
					QueryResult maps = DataSharingHelper.service.getObjectMaps(next, targetRef, 0);
					assertEquals(1, maps.size());
					assertTrue(PersistenceHelper.isEquivalent(next, ((SharedContainerMap) maps.nextElement()).getSharedObjectRef().getObject()));
				} finally {
					QuerySpec maps = new QuerySpec(SharedContainerMap.class);
					maps.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key.id", SearchCondition.EQUAL,
							Long.valueOf(PersistenceHelper.getObjectIdentifier(target).getId())), new int[] { 0 });
					for (QueryResult found = PersistenceHelper.manager.find(maps); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
					InProcessServer.deleteWithDomains(target);
				}
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains(site);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
