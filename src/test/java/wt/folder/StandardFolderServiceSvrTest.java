package wt.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.ownership.OwnershipHelper;
import wt.part.WTPart;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services as a method server does and makes a cabinet with a subfolder: the server side folder service
 * (601) finds the subfolder by its path in the container and answers the cabinet as its parent.
 */
public class StandardFolderServiceSvrTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsASubfolderByPathAndItsParent() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "FolderSvr" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", ref);
			SubFolder sub = FolderHelper.service.createSubFolder("/" + name + "/sub", ref);
			try {
				assertEquals(PersistenceHelper.getObjectIdentifier(sub),
						PersistenceHelper.getObjectIdentifier(FolderServerHelper.service.getFolderReadOnly("/" + name + "/sub", ref)));
				assertEquals(PersistenceHelper.getObjectIdentifier(cabinet),
						PersistenceHelper.getObjectIdentifier(FolderServerHelper.service.getParentFolder(PersistenceHelper.getObjectIdentifier(sub))));
			}
			finally {
				PersistenceHelper.manager.delete(sub);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void aMemberPlacedInACabinetTakesItsDomainAndOwnership() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "FolderSvrOwner" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			try {
				WTPart part = WTPart.newWTPart(name, name);
				OwnershipHelper.setOwner(part, SessionHelper.manager.getPrincipal());
				part.setDomainRef(container.getSystemDomainReference());
				part.setInheritedDomain(true);
				FolderServerHelper.service.setFolderChange(part, cabinet);
				assertNull(OwnershipHelper.getOwnerReference(cabinet));
				assertNull(OwnershipHelper.getOwnerReference(part));
				assertEquals(container.getDefaultDomainReference().getKey(), cabinet.getDomainRef().getKey());
				assertEquals(cabinet.getDomainRef().getKey(), part.getDomainRef().getKey());
			}
			finally {
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
