package wt.representation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.viewmarkup.DerivationType;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.ViewMarkUpHelper;

/**
 * Starts the services in this JVM and stores two derived images of a part through the view markup service:
 * the first becomes the default, making the second the default clears the first, and deleting both as a set
 * leaves the part without representations. (No representation type is given: DerivedImage.setRepresentationType
 * fails while the model info of DerivedImage.representationType has no UpperLimit.)
 */
public class StandardRepresentationServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void aSingleObjectViewEventSplitsIntoItself() throws Exception {
		ViewEvent event = new ViewEvent(ViewEvent.VIEW, new WTPart(), "repr", "image.pvz");
		assertArrayEquals(new KeyedEvent[] { event }, event.toSingleObjectEvents());
	}

	@Test
	public void onlyOneDerivedImageIsTheDefault() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(RepresentationHelper.service) instanceof StandardRepresentationService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("ReprTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("ReprTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			ControlBranch branch = (ControlBranch) PersistenceHelper.manager.store(new ControlBranch());
			List<Persistable> stored = new ArrayList<Persistable>();
			WTHashSet images = new WTHashSet();
			try {
				WTPart part = WTPart.newWTPart("repr" + System.nanoTime(), "repr");
				stored.add(0, PersistenceHelper.manager.store(part.getMaster()));
				VersionControlHelper.setIterationIdentifier(part, IterationIdentifier.newIterationIdentifier());
				part.getIterationInfo().setBranchId(PersistenceHelper.getObjectIdentifier(branch).getId());
				WTContainerHelper.setContainer(part, WTContainerRef.newWTContainerRef(container));
				FolderHelper.assignLocation(part, cabinet);
				part = (WTPart) PersistenceHelper.manager.store(part);
				stored.add(0, part);

				DerivedImage first = store(part, "first");
				images.add(first);
				DerivedImage second = store(part, "second");
				images.add(second);
				assertTrue(first.isDefaultRepresentation());
				assertFalse(second.isDefaultRepresentation());
				assertEquals(PersistenceHelper.getObjectIdentifier(part),
						PersistenceHelper.getObjectIdentifier(RepresentationHelper.service.getRepresentable(second)));

				RepresentationHelper.service.setDefaultRepresentation(part, second, Boolean.FALSE, false);
				assertFalse(((DerivedImage) PersistenceHelper.manager.refresh(first)).isDefaultRepresentation());
				assertTrue(((DerivedImage) PersistenceHelper.manager.refresh(second)).isDefaultRepresentation());
				assertEquals(2, RepresentationHelper.service.getRepresentations(part).size());

				ViewMarkUpHelper.service.deleteDerivedImage(images, true);
				images.clear();
				assertEquals(0, RepresentationHelper.service.getRepresentations(part).size());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (Object image : images.persistableCollection())
					PersistenceHelper.manager.delete((Persistable) image);
				InProcessServer.deleteStored(stored, Collections.singletonList(branch), cabinet, container);
			}
		}
	}

	private static DerivedImage store(WTPart part, String name) throws Exception {
		return ViewMarkUpHelper.service.storeDerivedImage(part, name + System.nanoTime(), name, null,
				null, DerivationType.EPM, (wt.vc.config.ConfigSpec) null,
				(wt.vc.config.ConfigSpec) null, null);
	}
}
