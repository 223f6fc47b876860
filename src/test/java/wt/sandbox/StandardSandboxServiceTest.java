package wt.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.BaselineMember;

/**
 * Starts the services of wt.services.properties in this JVM, checks a stored document out to a
 * container through SandboxHelper.service, answers the working-copy queries, adds it once to the
 * container's sandbox baseline, refuses a second checkout, undoes the checkout,
 * then checks it out again and back in as the original's next iteration.
 */
public class StandardSandboxServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void checkoutToSandboxLinksTheWorkingCopyUntilUndone() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "SandboxTest" + System.nanoTime();
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName(name);
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
			Cabinet project = FolderHelper.service.createCabinet(name + "project", container.getDefaultDomainReference(), "test", containerRef);
			WTDocument original = null;
			long workingBranch = 0;
			try {
				Map<String, String> form = new HashMap<String, String>();
				form.put("Number", "sb" + System.nanoTime());
				form.put("Name", "sandboxed");
				form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
				original = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
				WTHashSet originals = new WTHashSet();
				originals.add(original);

				Map checkedOut = SandboxHelper.service.checkout(originals, containerRef, project, "to project", false);
				WTDocument working = (WTDocument) ((ObjectReference) checkedOut.get(ObjectReference.newObjectReference(original))).getObject();
				workingBranch = working.getIterationInfo().getBranchId();
				original = (WTDocument) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(original));
				assertTrue(SandboxHelper.service.isWorkingCopy(working));
				assertFalse(SandboxHelper.service.isWorkingCopy(original));
				assertTrue(SandboxHelper.isCheckedOutToSandbox(original));
				assertTrue(SandboxHelper.isObjectOneOff(working));
				assertEquals(InteropState.CHECKED_OUT, original.getInteropInfo().getState());
				assertTrue(working.getIterationInfo().getBranchId() != original.getIterationInfo().getBranchId());
				assertEquals(PersistenceHelper.getObjectIdentifier(working),
						PersistenceHelper.getObjectIdentifier(SandboxHelper.service.getWorkingCopyOf(original)));
				assertEquals(PersistenceHelper.getObjectIdentifier(original),
						PersistenceHelper.getObjectIdentifier(SandboxHelper.service.getOriginalCopyOf(working)));
				assertTrue(SandboxHelper.service.getSubsetCheckedOutToSandbox(originals, containerRef).contains(original));
				WTHashSet workingCopies = new WTHashSet();
				workingCopies.add(working);
				assertEquals(1, SandboxHelper.service.getSandboxWorkingCopySubset(workingCopies, true).size());
				SandboxHelper.service.addToSandboxBaseline(originals, containerRef, false);
				SandboxHelper.service.addToSandboxBaseline(originals, containerRef, false);
				assertEquals(1, PersistenceHelper.manager.navigate(SandboxHelper.service.getSandboxBaseline(containerRef), BaselineMember.BASELINEABLE_ROLE,
						BaselineMember.class, true).size());
				try {
					SandboxHelper.service.checkout(originals, containerRef, project, "again", false);
					fail("a document checked out to a sandbox was checked out again");
				} catch (WTException expected) {
				}

				assertTrue(SandboxHelper.service.undoCheckout(workingCopies, false).isEmpty());
				original = (WTDocument) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(original));
				assertEquals(InteropState.CHECKED_IN, original.getInteropInfo().getState());
				assertNull(SandboxHelper.service.getWorkingCopyOf(original));
				assertFalse(SandboxHelper.isCheckedOutToSandbox(original));

				originals.clear();
				originals.add(original);
				working = (WTDocument) ((ObjectReference) SandboxHelper.service.checkout(originals, containerRef, project, "to project", false)
						.get(ObjectReference.newObjectReference(original))).getObject();
				WTKeyedHashMap toCheckin = new WTKeyedHashMap();
				toCheckin.put(working, null);
				Map checkedIn = SandboxHelper.service.checkin(toCheckin, "back", null, false);
				WTDocument latest = (WTDocument) ((ObjectReference) checkedIn.get(ObjectReference.newObjectReference(working))).getObject();
				original = (WTDocument) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(original));
				working = (WTDocument) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(working));
				assertEquals(original.getIterationInfo().getBranchId(), latest.getIterationInfo().getBranchId());
				assertTrue(latest.getIterationInfo().isLatest());
				assertFalse(original.getIterationInfo().isLatest());
				assertEquals(InteropState.CHECKED_IN, original.getInteropInfo().getState());
				assertTrue(SandboxHelper.isObjectTerminal(working));
				assertNull(SandboxHelper.service.getWorkingCopyOf(original));
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				SandboxBaseline baseline = SandboxHelper.service.getSandboxBaseline(containerRef);
				if (baseline != null) {
					for (QueryResult found = PersistenceHelper.manager.navigate(baseline, BaselineMember.BASELINEABLE_ROLE, BaselineMember.class, false); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
					PersistenceServerHelper.manager.remove(baseline);
				}
				if (original != null && PersistenceHelper.isPersistent(original)) {
					QuerySpec links = new QuerySpec(SandboxCheckoutLink.class);
					links.appendWhere(new SearchCondition(SandboxCheckoutLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
							Long.valueOf(PersistenceHelper.getObjectIdentifier(original).getId())), new int[] { 0 });
					for (QueryResult found = PersistenceHelper.manager.find(links); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
					for (QueryResult all = VersionControlHelper.service.allIterationsOf(original.getMaster()); all.hasMoreElements();) {
						WTDocument iteration = (WTDocument) all.nextElement();
						QuerySpec checkins = new QuerySpec(SandboxCheckinLink.class);
						checkins.appendWhere(new SearchCondition(SandboxCheckinLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
								Long.valueOf(PersistenceHelper.getObjectIdentifier(iteration).getId())), new int[] { 0 });
						for (QueryResult found = PersistenceHelper.manager.find(checkins); found.hasMoreElements();)
							PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
						InProcessServer.removeBranch(iteration.getIterationInfo().getBranchId());
						PersistenceServerHelper.manager.remove(iteration);
					}
					InProcessServer.removeBranch(original.getIterationInfo().getBranchId());
					InProcessServer.removeBranch(workingBranch);
					PersistenceServerHelper.manager.remove(original.getMaster());
				}
				PersistenceHelper.manager.delete(project);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
