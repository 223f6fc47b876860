package wt.associativity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.views.ViewHelper;

/**
 * Starts the services as a method server does and branches an Engineering part into the Manufacturing view through
 * the associative service (561) and its default new branch delegate: the new version of the part's master is in that
 * view, not yet stored.
 */
public class StandardAssociativeServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void branchesAPartIntoAnotherView() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "NewBranchTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", WTContainerRef.newWTContainerRef(container));
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart part = WTPart.newWTPart(name, "engineering");
				WTContainerHelper.setContainer(part, WTContainerRef.newWTContainerRef(container));
				FolderHelper.assignLocation(part, cabinet);
				ViewHelper.assignToView(part, ViewHelper.service.getView("Engineering"));
				part = (WTPart) PersistenceHelper.manager.store(part);
				stored.add(part);
				WTArrayList roots = new WTArrayList();
				roots.add(part);
				WTCollection branches = ServiceFactory.getService(AssociativeService.class).newBranch(roots,
						new AssociativeNewBranchParams(null, null, "Manufacturing", null, null));
				assertEquals(1, branches.size());
				WTPart branch = (WTPart) branches.persistableIterator().next();
				assertEquals("Manufacturing", branch.getViewName());
				assertEquals(PersistenceHelper.getObjectIdentifier(part.getMaster()), PersistenceHelper.getObjectIdentifier(branch.getMaster()));
				assertFalse(PersistenceHelper.isPersistent(branch));
			}
			finally {
				for (Persistable each : stored) {
					if (each instanceof WTPart)
						InProcessServer.removeWithBranch((WTPart) each);
					else
						PersistenceServerHelper.manager.remove(each);
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
