package wt.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.beans.explorer.Explorable;
import wt.clients.replication.unit.PartHelper;
import wt.clients.replication.unit.UsageMasterItem;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.StandardConfigService;
import wt.vc.struct.StandardStructService;
import wt.vc.struct.StructHelper;

/**
 * Starts the services of wt.services.properties in this JVM and resolves a stored assembly's
 * components as the bill-of-materials helpers do: its usage links through WTPartHelper.service,
 * then each used master's latest iteration through ConfigHelper.service, and the same children in
 * one step through StructHelper.service; PartHelper.getUses, with no config spec, also lists a used
 * master that has no iteration.
 */
public class StandardWTPartServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void assemblyUsesResolveToTheComponentsLatestIteration() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(WTPartHelper.service) instanceof StandardWTPartService);
		assertTrue(ServiceFactory.getManagerImpl(ConfigHelper.service) instanceof StandardConfigService);
		assertTrue(ServiceFactory.getManagerImpl(StructHelper.service) instanceof StandardStructService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("PartTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("PartTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart assembly = InProcessServer.storePart("asm", container, cabinet, branches, stored);
				WTPart component = InProcessServer.storePart("cmp", container, cabinet, branches, stored);
				WTPartUsageLink link = (WTPartUsageLink) PersistenceHelper.manager.store(
						WTPartUsageLink.newWTPartUsageLink(assembly, (WTPartMaster) component.getMaster()));
				stored.add(0, link);

				QueryResult uses = WTPartHelper.service.getUsesWTPartMasters(assembly);
				assertEquals(1, uses.size());
				WTPartUsageLink found = (WTPartUsageLink) uses.nextElement();
				assertEquals(PersistenceHelper.getObjectIdentifier(link), PersistenceHelper.getObjectIdentifier(found));
				QueryResult latest = ConfigHelper.service.filteredIterationsOf(found.getUses(), new LatestConfigSpec());
				assertEquals(1, latest.size());
				assertEquals(PersistenceHelper.getObjectIdentifier(component), PersistenceHelper.getObjectIdentifier((Persistable) latest.nextElement()));

				WTArrayList assemblies = new WTArrayList();
				assemblies.add(assembly);
				QueryResult children = (QueryResult) StructHelper.service.navigateUsesToIteration(assemblies, new ConfigSpec[] { new LatestConfigSpec() }).get(assembly);
				assertEquals(1, children.size());
				assertEquals(PersistenceHelper.getObjectIdentifier(component), PersistenceHelper.getObjectIdentifier((Persistable) children.nextElement()));

				WTPartMaster bare = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart("bare" + System.nanoTime(), "bare").getMaster());
				stored.add(0, bare);
				stored.add(0, PersistenceHelper.manager.store(WTPartUsageLink.newWTPartUsageLink(assembly, bare)));
				Explorable[] used = PartHelper.getUses(assembly);
				assertEquals(2, used.length);
				assertTrue(used[0] instanceof UsageMasterItem || used[1] instanceof UsageMasterItem);
			} finally {
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}
}
