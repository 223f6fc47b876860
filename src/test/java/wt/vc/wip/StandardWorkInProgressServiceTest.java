package wt.vc.wip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.Site;
import wt.method.MethodContext;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.struct.StructHelper;

/**
 * Starts the services of wt.services.properties in this JVM, checks a stored part out through
 * WorkInProgressHelper.service, refuses a second checkout and undoes the checkout.
 */
public class StandardWorkInProgressServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void checkoutMakesAWorkingCopyOnceAndUndoRestoresTheOriginal() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("WipTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("WipTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			WTPart original = WTPart.newWTPart("wip" + System.nanoTime(), "wip part");
			ControlBranch branch = InProcessServer.newBranch(original);
			WTContainerHelper.setContainer(original, WTContainerRef.newWTContainerRef(container));
			FolderHelper.assignLocation(original, cabinet);
			try {
				original = (WTPart) PersistenceHelper.manager.store(original);
				CheckoutLink link = WorkInProgressHelper.service.checkout(original, null, "edit");
				Workable working = link.getWorkingCopy();
				assertTrue(WorkInProgressHelper.isWorkingCopy(working));
				assertTrue(WorkInProgressHelper.isCheckedOut(original));
				assertEquals(PersistenceHelper.getObjectIdentifier(working),
						PersistenceHelper.getObjectIdentifier(WorkInProgressHelper.service.workingCopyOf(original)));
				assertEquals(PersistenceHelper.getObjectIdentifier(original),
						PersistenceHelper.getObjectIdentifier(WorkInProgressHelper.service.originalCopyOf(working)));
				assertEquals(1, WorkInProgressHelper.service.allWorkingCopiesOf(original).size());
				try {
					WorkInProgressHelper.service.checkout(original, null, "again");
					fail("a checked-out part was checked out again");
				} catch (WorkInProgressException expected) {
				}

				Workable restored = WorkInProgressHelper.service.undoCheckout(working);
				assertEquals(PersistenceHelper.getObjectIdentifier(original), PersistenceHelper.getObjectIdentifier(restored));
				original = (WTPart) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(original));
				assertEquals(WorkInProgressState.CHECKED_IN, WorkInProgressHelper.getState(original));
				assertNull(WorkInProgressHelper.service.workingCopyOf(original));
				assertEquals(0, PersistenceHelper.manager.find(CheckoutLink.class, original, CheckoutLink.ORIGINAL_COPY_ROLE, working).size());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (PersistenceHelper.isPersistent(original)) {
					original = (WTPart) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(original));
					if (WorkInProgressHelper.isCheckedOut(original))
						original = (WTPart) WorkInProgressHelper.service.undoCheckout(original);
					PersistenceHelper.manager.delete(original);
				}
				InProcessServer.removeBranch(PersistenceHelper.getObjectIdentifier(branch).getId());
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	/**
	 * A working copy filed in another cabinet (the user's checkout folder) checks in to the original's cabinet, and the
	 * iteration it makes is checked out, undone, checked out and checked in again: iteration 3 in that cabinet, and
	 * nothing left in the checkout folder.
	 */
	@Test
	public void workingCopyInAnotherCabinetChecksInTwiceToTheOriginalsCabinet() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("WipTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("WipTest" + System.nanoTime(), (AdminDomainRef) null, "test", containerRef);
			Cabinet checkoutFolder = FolderHelper.service.createCabinet("WipOut" + System.nanoTime(), (AdminDomainRef) null, "test", containerRef);
			WTPart part = WTPart.newWTPart("wip" + System.nanoTime(), "wip part");
			ControlBranch branch = InProcessServer.newBranch(part);
			WTContainerHelper.setContainer(part, containerRef);
			FolderHelper.assignLocation(part, cabinet);
			Site master = InProcessServer.preferLocalSite(containerRef);
			try {
				part = (WTPart) PersistenceHelper.manager.store(part);
				for (String iteration : new String[] { "2", "3" }) {
					part = (WTPart) WorkInProgressHelper.service.checkin(WorkInProgressHelper.service.checkout(part, checkoutFolder, null).getWorkingCopy(), null);
					assertEquals(iteration, VersionControlHelper.getIterationIdentifier(part).getValue());
					assertEquals(PersistenceHelper.getObjectIdentifier(cabinet), PersistenceHelper.getObjectIdentifier(FolderHelper.service.getFolder(part)));
					if (iteration.equals("2")) {
						Workable working = WorkInProgressHelper.service.checkout(part, checkoutFolder, null).getWorkingCopy();
						assertLists(checkoutFolder, working);
						assertLists(cabinet, part);
						part = (WTPart) WorkInProgressHelper.service.undoCheckout(working);
					}
				}
				assertEquals(WorkInProgressState.CHECKED_IN, WorkInProgressHelper.getState(part));
				assertEquals(0, FolderHelper.service.findFolderContents(checkoutFolder).size());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (QueryResult iterations = VersionControlHelper.service.iterationsOf(part); iterations.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) iterations.nextElement());
				InProcessServer.removeBranch(PersistenceHelper.getObjectIdentifier(branch).getId());
				PersistenceHelper.manager.delete(checkoutFolder);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.forgetLocalSite(master);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	/**
	 * A part's usage link is copied to its working copy and from there to the checked-in iteration, the original keeping
	 * its own; undoing a checkout leaves no link of the working copy, and neither copy gets a new version while checked out.
	 */
	@Test
	public void usageLinksFollowTheWorkingCopy() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("WipTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("WipTest" + System.nanoTime(), (AdminDomainRef) null, "test", containerRef);
			WTPart part = WTPart.newWTPart("asm" + System.nanoTime(), "assembly");
			WTContainerHelper.setContainer(part, containerRef);
			FolderHelper.assignLocation(part, cabinet);
			Site master = InProcessServer.preferLocalSite(containerRef);
			WTPartMaster bolt = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart("bolt" + System.nanoTime(), "bolt").getMaster());
			InProcessServer.setSiteContainer(container);
			try {
				part = (WTPart) PersistenceHelper.manager.store(part);
				WTPartUsageLink usage = WTPartUsageLink.newWTPartUsageLink(part, bolt);
				usage.setQuantity(Quantity.newQuantity(3, QuantityUnit.EA));
				PersistenceHelper.manager.store(usage);
				part = (WTPart) WorkInProgressHelper.service.undoCheckout(WorkInProgressHelper.service.checkout(part, null, null).getWorkingCopy());
				assertEquals(1, usagesOf(bolt));
				Workable working = WorkInProgressHelper.service.checkout(part, null, null).getWorkingCopy();
				for (Workable copy : new Workable[] { part, working }) {
					try {
						VersionControlHelper.service.newVersion((Versioned) copy);
						fail("a checked-out part or its working copy was revised");
					} catch (VersionControlException expected) {
					}
				}
				WTPart next = (WTPart) WorkInProgressHelper.service.checkin(working, null);
				for (WTPart iteration : new WTPart[] { part, next }) {
					QueryResult uses = StructHelper.service.navigateUses(iteration, false);
					assertEquals(1, uses.size());
					assertEquals(3, ((WTPartUsageLink) uses.nextElement()).getQuantity().getAmount(), 0);
				}
				assertEquals(2, usagesOf(bolt));
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (QueryResult links = PersistenceHelper.manager.find((StatementSpec) usagesQuery(bolt)); links.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
				for (QueryResult iterations = VersionControlHelper.service.iterationsOf(part); iterations.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) iterations.nextElement());
				PersistenceServerHelper.manager.remove(bolt);
				InProcessServer.removeBranch(part.getBranchIdentifier());
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.forgetLocalSite(master);
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	/** Undoing the checkout of a part that is not checked out is refused and removes nothing. */
	@Test
	public void undoCheckoutOfACheckedInPartIsRefused() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("WipTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("WipTest" + System.nanoTime(), (AdminDomainRef) null, "test", containerRef);
			WTPart part = WTPart.newWTPart("wip" + System.nanoTime(), "wip part");
			WTContainerHelper.setContainer(part, containerRef);
			FolderHelper.assignLocation(part, cabinet);
			try {
				part = (WTPart) PersistenceHelper.manager.store(part);
				try {
					WorkInProgressHelper.service.undoCheckout(part);
					fail("the undo of a checked-in part's checkout was not refused");
				} catch (WorkInProgressException expected) {
				}
				assertEquals(1, VersionControlHelper.service.allIterationsOf(part.getMaster()).size());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (QueryResult iterations = VersionControlHelper.service.allIterationsOf(part.getMaster()); iterations.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) iterations.nextElement());
				InProcessServer.removeBranch(part.getBranchIdentifier());
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	/** The usage link rows of the master, those of removed parts too. */
	private static QuerySpec usagesQuery(WTPartMaster master) throws Exception {
		QuerySpec qs = new QuerySpec(WTPartUsageLink.class);
		qs.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleBObjectRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(master).getId())), new int[] { 0 });
		return qs;
	}

	private static int usagesOf(WTPartMaster master) throws Exception {
		return PersistenceHelper.manager.find((StatementSpec) usagesQuery(master)).size();
	}

	private static void assertLists(Folder folder, Object entry) throws Exception {
		QueryResult contents = FolderHelper.service.findFolderContents(folder);
		assertEquals(1, contents.size());
		assertEquals(PersistenceHelper.getObjectIdentifier((Persistable) entry), PersistenceHelper.getObjectIdentifier((Persistable) contents.nextElement()));
	}
}
