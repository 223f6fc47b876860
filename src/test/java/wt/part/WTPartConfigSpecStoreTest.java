package wt.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleServerHelper;
import wt.lifecycle.State;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.views.ViewHelper;

/**
 * A user's part config spec saved through WTPartHelper.service is found again from the database and
 * replaces the one saved before; the standard one selects the latest version of a master.
 */
public class WTPartConfigSpecStoreTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static QueryResult savedSpecs(WTPrincipal principal) throws Exception {
		QuerySpec spec = new QuerySpec(WTPartConfigSpec.class);
		spec.appendWhere(new SearchCondition(WTPartConfigSpec.class, WTPartConfigSpec.PRINCIPAL_REFERENCE + ".key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(principal).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}

	@Test
	public void savedSpecIsFoundAndReplaced() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPrincipal user = SessionHelper.manager.getPrincipal();
			WTPartConfigSpec first = WTPartHelper.service.saveWTPartConfigSpec(WTPartConfigSpec.newWTPartConfigSpec());
			WTPartConfigSpec second = WTPartConfigSpec.newWTPartConfigSpec();
			second.setStandardActive(false);
			second.setBaselineActive(true);
			second = WTPartHelper.service.saveWTPartConfigSpec(second);
			try {
				WTPartConfigSpec found = WTPartHelper.service.findWTPartConfigSpec();
				assertTrue(PersistenceHelper.isEquivalent(second, found));
				assertTrue(found.isBaselineActive());
				assertFalse(found.isStandardActive());
				assertFalse(PersistenceHelper.isEquivalent(first, found));
				assertEquals(1, savedSpecs(user).size());
			} finally {
				for (QueryResult left = savedSpecs(user); left.hasMoreElements();)
					PersistenceHelper.manager.delete((WTPartConfigSpec) left.nextElement());
			}
		}
	}

	@Test
	public void standardSpecSelectsTheLatestVersion() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("PartSpecTest" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("PartSpecTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			WTPart first = WTPart.newWTPart("spec" + System.nanoTime(), "spec");
			WTContainerHelper.setContainer(first, WTContainerRef.newWTContainerRef(container));
			FolderHelper.assignLocation(first, cabinet);
			first = (WTPart) PersistenceHelper.manager.store(first);
			WTPart next = null;
			try {
				next = (WTPart) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(first));
				QueryResult selected = ConfigHelper.service.filteredIterationsOf(first.getMaster(), WTPartHelper.service.findWTPartConfigSpec());
				assertEquals(1, selected.size());
				assertTrue(PersistenceHelper.isEquivalent(next, (WTPart) selected.nextElement()));
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (next != null) {
					PersistenceServerHelper.manager.remove(next);
					InProcessServer.removeBranch(next.getBranchIdentifier());
				}
				InProcessServer.removeWithBranch(first);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void standardSpecSelectsTheHighestVersionOverANewerIteration() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("PartSpecTest" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("PartSpecTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			WTPart first = WTPart.newWTPart("spec" + System.nanoTime(), "spec");
			WTContainerHelper.setContainer(first, WTContainerRef.newWTContainerRef(container));
			FolderHelper.assignLocation(first, cabinet);
			first = (WTPart) PersistenceHelper.manager.store(first);
			WTPart next = null;
			WTPart older = null;
			try {
				next = (WTPart) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(first));
				older = (WTPart) PersistenceHelper.manager.store(VersionControlHelper.service.newIteration(first));
				QueryResult selected = ConfigHelper.service.filteredIterationsOf(first.getMaster(), WTPartHelper.service.findWTPartConfigSpec());
				assertEquals(1, selected.size());
				assertTrue(PersistenceHelper.isEquivalent(next, (WTPart) selected.nextElement()));
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (older != null)
					PersistenceServerHelper.manager.remove(older);
				if (next != null) {
					PersistenceServerHelper.manager.remove(next);
					InProcessServer.removeBranch(next.getBranchIdentifier());
				}
				InProcessServer.removeWithBranch(first);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void stateAndViewNarrowTheStandardSpec() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("PartSpecTest" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("PartSpecTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			WTPart first = WTPart.newWTPart("spec" + System.nanoTime(), "spec");
			WTContainerHelper.setContainer(first, WTContainerRef.newWTContainerRef(container));
			FolderHelper.assignLocation(first, cabinet);
			LifeCycleServerHelper.setState(first, State.RELEASED);
			first = (WTPart) PersistenceHelper.manager.store(first);
			WTPart next = null;
			try {
				next = (WTPart) VersionControlHelper.service.newVersion(first);
				LifeCycleServerHelper.setState(next, State.toState("INWORK"));
				next = (WTPart) PersistenceHelper.manager.store(next);
				QueryResult released = ConfigHelper.service.filteredIterationsOf(first.getMaster(), WTPartStandardConfigSpec.newWTPartStandardConfigSpec(null, State.RELEASED));
				assertEquals(1, released.size());
				assertTrue(PersistenceHelper.isEquivalent(first, (WTPart) released.nextElement()));
				assertEquals(0, ConfigHelper.service.filteredIterationsOf(first.getMaster(), WTPartStandardConfigSpec.newWTPartStandardConfigSpec(null, State.toState("CANCELLED"))).size());
				assertEquals(0, ConfigHelper.service.filteredIterationsOf(first.getMaster(), WTPartStandardConfigSpec.newWTPartStandardConfigSpec(ViewHelper.service.getView("Engineering"), null)).size());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (next != null) {
					PersistenceServerHelper.manager.remove(next);
					InProcessServer.removeBranch(next.getBranchIdentifier());
				}
				InProcessServer.removeWithBranch(first);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
