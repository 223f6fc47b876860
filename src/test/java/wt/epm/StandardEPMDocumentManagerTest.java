package wt.epm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.VersionControlHelper;

/**
 * The EPM document manager (EPMDocumentHelper.service) revises a CAD document to the next free revise label of its
 * series (one no version of the master has yet), into a new version of the same master filed in the original's folder,
 * as the revise dialog's EPM path asks, and changes the CAD name of its master, as a sandbox check-in does.
 */
public class StandardEPMDocumentManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void revisesToTheNextLabel() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("ReviseTest" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet("ReviseTest" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
				InProcessServer.setSiteContainer(container);
				String number = "R" + System.nanoTime();
				EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
				master.setNumber(number);
				master.setName(number);
				master.setCADName(number + ".prt");
				master.setContainerReference(containerRef);
				master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
				EPMDocument document = EPMDocument.newEPMDocument();
				document.setMaster(master);
				WTContainerHelper.setContainer(document, containerRef);
				FolderHelper.assignLocation(document, cabinet);
				document = (EPMDocument) PersistenceHelper.manager.store(document);

				WTKeyedMap batch = new WTKeyedHashMap();
				batch.put(document, new ReviseOptions());
				EPMDocument revised = (EPMDocument) EPMDocumentHelper.service.reviseAll(batch).get(document);

				assertTrue(PersistenceHelper.isPersistent(revised));
				assertTrue(PersistenceHelper.isEquivalent(master, revised.getMaster()));
				assertEquals("B", VersionControlHelper.getVersionIdentifier(revised).getValue());
				assertTrue(PersistenceHelper.isEquivalent(cabinet, FolderHelper.getFolder(revised)));
				EPMDocument again = (EPMDocument) EPMDocumentHelper.service.reviseAll(batch).get(document);
				assertEquals("C", VersionControlHelper.getVersionIdentifier(again).getValue());

				WTKeyedMap names = new WTKeyedHashMap();
				names.put(master, number + "-renamed.prt");
				EPMDocumentHelper.service.changeCADName(names);
				assertEquals(number + "-renamed.prt", ((EPMDocumentMaster) PersistenceHelper.manager.refresh(master)).getCADName());
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
