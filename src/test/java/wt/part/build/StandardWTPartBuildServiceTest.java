package wt.part.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.build.BuildReference;
import wt.enterprise.EnterpriseHelper;
import wt.enterprise.StandardEnterpriseService;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.part.PartUsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM, records a deleted build reference under a parent part and
 * checks that WTPartBuildHelper.service finds it by parent and refuses to build the occurrence it names again.
 */
public class StandardWTPartBuildServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void deletedBuildReferenceBlocksItsOccurrence() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(WTPartBuildHelper.service) instanceof StandardWTPartBuildService);
		assertTrue(ServiceFactory.getManagerImpl(EnterpriseHelper.service) instanceof StandardEnterpriseService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("PartBuildTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("PartBuildTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<WTPart> parts = new ArrayList<WTPart>();
			List<Persistable> others = new ArrayList<Persistable>();
			try {
				WTPart parent = storePart("asm", container, cabinet, parts);
				WTPart child = storePart("prt", container, cabinet, parts);
				DeletedBuildReference dbr = DeletedBuildReference.newDeletedBuildReference();
				dbr.setParentAssembly(parent);
				dbr.setChildPartMaster((WTPartMaster) child.getMaster());
				dbr.setSourceIdentification(BuildReference.newBuildReference("PROE", "7"));
				others.add(PersistenceHelper.manager.store(dbr));
				WTPartUsageLink link = (WTPartUsageLink) PersistenceHelper.manager.store(WTPartUsageLink.newWTPartUsageLink(parent, (WTPartMaster) child.getMaster()));
				others.add(0, link);

				WTHashSet both = new WTHashSet();
				both.add(parent);
				both.add(child);
				WTKeyedMap found = WTPartBuildHelper.service.getDeletedBuildReferences2(both);
				assertEquals(1, ((WTCollection) found.get(parent)).size());
				assertNull(found.get(child));

				PartUsesOccurrence occurrence = PartUsesOccurrence.newPartUsesOccurrence(link);
				occurrence.setSourceIdentification(BuildReference.newBuildReference("PROE", "7"));
				assertFalse(WTPartBuildHelper.service.canCreateOccurrence(occurrence));
				occurrence.setSourceIdentification(BuildReference.newBuildReference("PROE", "8"));
				assertTrue(WTPartBuildHelper.service.canCreateOccurrence(occurrence));
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (Persistable other : others)
					PersistenceServerHelper.manager.remove(other);
				for (WTPart part : parts)
					InProcessServer.removeWithBranch(part);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static WTPart storePart(String prefix, ExchangeContainer container, Cabinet cabinet, List<WTPart> parts) throws Exception {
		WTPart part = WTPart.newWTPart(prefix + System.nanoTime(), prefix);
		WTContainerHelper.setContainer(part, WTContainerRef.newWTContainerRef(container));
		FolderHelper.assignLocation(part, cabinet);
		part = (WTPart) PersistenceHelper.manager.store(part);
		parts.add(part);
		return part;
	}
}
