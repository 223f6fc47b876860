package wt.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AccessSelector;
import wt.access.AccessControlSurrogate;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.clients.vc.CheckInTask;
import wt.clients.vc.NotCheckedOutException;
import wt.fc.IdentityHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.VersionControlException;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;

/**
 * Finds the workflow processes of an object through the life cycle service: those whose business object reference
 * names it, filtered by state, and the running one as its current workflow.
 */
public class StandardLifeCycleServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsProcessesOfTheObject() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			Vector<Persistable> stored = new Vector<Persistable>();
			try {
				AccessControlSurrogate object = (AccessControlSurrogate) PersistenceHelper.manager.store(AccessControlSurrogate.newAccessControlSurrogate());
				stored.add(object);
				AccessControlSurrogate other = (AccessControlSurrogate) PersistenceHelper.manager.store(AccessControlSurrogate.newAccessControlSurrogate());
				stored.add(other);
				WfProcess running = process(object, WfState.OPEN_RUNNING, stored);
				process(object, WfState.CLOSED, stored);
				process(other, WfState.OPEN_RUNNING, stored);

				assertEquals(2, LifeCycleHelper.service.findAssociatedProcesses(object, null).size());
				Vector open = LifeCycleHelper.service.findAssociatedProcesses(object, WfState.OPEN);
				assertEquals(1, open.size());
				assertEquals(PersistenceHelper.getObjectIdentifier(running), PersistenceHelper.getObjectIdentifier((Persistable) open.firstElement()));
				assertEquals(PersistenceHelper.getObjectIdentifier(running), LifeCycleHelper.service.getCurrentWorkflow(object).getObjectId());
				assertTrue(LifeCycleHelper.service.findAssociatedProcesses(other, WfState.CLOSED).isEmpty());
			} finally {
				for (int i = stored.size() - 1; i >= 0; i--)
					PersistenceHelper.manager.delete(stored.get(i));
			}
		}
	}

	/**
	 * LifeCycleAdminApplet: selecting a template asks whether the user may create templates in the context (by type,
	 * so the template must be policy access controlled); its Delete removes the template with its phases.
	 */
	@Test
	public void templateIsCreatedByPolicyAndDeletedWithItsPhases() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef context = InProcessServer.siteWithDefaultLifeCycle("LifeCycleDelete" + System.nanoTime()).getContainerReference();
			AccessControlHelper.manager.createAccessControlRule(((ExchangeContainer) context.getContainer()).getDomainRef(), AccessSelector.TOP_CLASS, null,
					SessionHelper.manager.getPrincipalReference(), false, new AccessPermissionSet(AccessPermission.CREATE), new AccessPermissionSet(), new AccessPermissionSet());
			SessionServerHelper.manager.setAccessEnforced(true);
			assertTrue(LifeCycleHelper.service.canCreateLifeCycleTemplate((WTUser) SessionHelper.manager.getPrincipal(), context));
			SessionServerHelper.manager.setAccessEnforced(false);
			LifeCycleTemplate template = LifeCycleHelper.service.getLifeCycleTemplate("Default", context);
			int phases = PersistenceHelper.manager.find(new QuerySpec(PhaseTemplate.class)).size();
			assertEquals(2, LifeCycleHelper.service.getPhaseTemplates(template).size());
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			ServiceFactory.getService(LifeCycleMethodService.class).deleteAllLCIterations(template);
			assertNull(LifeCycleHelper.service.getLifeCycleTemplate("Default", context));
			assertEquals(phases - 2, PersistenceHelper.manager.find(new QuerySpec(PhaseTemplate.class)).size());
		}
		finally {
			MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	/**
	 * LifeCycleTemplateTaskDelegate's Check In of a template that New or Save As put into the personal cabinet, checked in:
	 * CheckInTask files it, still checked in, into the System folder it is given; a template already there and not checked
	 * out is refused, as WfTemplateEditorApplet's checkin of one is.
	 */
	@Test
	public void templateOutsideTheSystemFolderChecksInToIt() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet system = InProcessServer.siteWithDefaultLifeCycle("LifeCycleCheckIn" + System.nanoTime());
			WTContainerRef context = system.getContainerReference();
			FolderHelper.service.createCabinet("Personal", ((ExchangeContainer) context.getContainer()).getSystemDomainReference(), "test", SessionHelper.manager.getPrincipal(), true);
			LifeCycleTemplate copy = LifeCycleHelper.service.copyTemplate(LifeCycleHelper.service.getLifeCycleTemplate("Default", context), "New", "/Personal", context);
			CheckInTask task = new CheckInTask(null, null);
			task.setCheckinItem(LifeCycleHelper.service.getLifeCycleTemplate("Default", context));
			task.setCheckInFolder(system);
			try {
				task.checkin();
				fail("checked in a template that is not checked out");
			}
			catch (NotCheckedOutException e) {
			}
			task.setCheckinItem(copy);
			LifeCycleTemplate checkedIn = (LifeCycleTemplate) task.checkin();
			assertEquals(PersistenceHelper.getObjectIdentifier(system), checkedIn.getCabinet().getKey());
			assertFalse(WorkInProgressHelper.isWorkingCopy(checkedIn) || WorkInProgressHelper.isCheckedOut(checkedIn));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	/**
	 * LifeCycleAdminApplet's Check Out, Check In and Delete Latest Iteration: the working copy gets phases of its own, the
	 * new iteration takes them over, and deleting that iteration leaves the first one its phases.
	 */
	@Test
	public void checkedOutTemplateHasPhasesOfItsOwn() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet system = InProcessServer.siteWithDefaultLifeCycle("LifeCycleCheckOut" + System.nanoTime());
			LifeCycleTemplate template = LifeCycleHelper.service.getLifeCycleTemplate("Default", system.getContainerReference());
			InProcessServer.preferLocalSite(system.getContainerReference());
			Vector phases = LifeCycleHelper.service.getPhaseTemplates(template);
			LifeCycleTemplate working = (LifeCycleTemplate) WorkInProgressHelper.service.checkout(template, system, null).getWorkingCopy();
			Vector copies = LifeCycleHelper.service.getPhaseTemplates(working);
			assertEquals(phases.size(), copies.size());
			assertTrue(Collections.disjoint(phases, copies));
			LifeCycleTemplate second = (LifeCycleTemplate) CheckInOutTaskLogic.checkInObject(working, system, null);
			assertEquals(copies, LifeCycleHelper.service.getPhaseTemplates(second));
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			ServiceFactory.getService(LifeCycleMethodService.class).deleteLatestLCIteration(second, second);
			assertEquals(phases, LifeCycleHelper.service.getPhaseTemplates((LifeCycleTemplate) PersistenceHelper.manager.refresh(template)));
		}
		finally {
			InProcessServer.forgetLocalSite(null);
			MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	/**
	 * LifeCycleAdminApplet's Save As (and New, whose store also stores a new master) and Rename to a name another template of
	 * the context holds are refused: the store with the VersionControlException nesting a UniquenessException that
	 * CLifeCycleTemplate shows as "not unique", the rename with the UniquenessException; a free name is taken.
	 */
	@Test
	public void nameTakenInTheContextIsRefused() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef context = InProcessServer.siteWithDefaultLifeCycle("LifeCycleName" + System.nanoTime()).getContainerReference();
			LifeCycleTemplate template = LifeCycleHelper.service.getLifeCycleTemplate("Default", context);
			LifeCycleTemplateMaster other = (LifeCycleTemplateMaster) LifeCycleHelper.service.copyTemplate(template, "Other", "/System", context).getMaster();
			LifeCycleTemplateMasterIdentity identity = (LifeCycleTemplateMasterIdentity) other.getIdentificationObject();
			identity.setName("Default");
			try {
				IdentityHelper.service.changeIdentity(other, identity);
				fail("renamed to a taken name");
			}
			catch (UniquenessException e) {
			}
			try {
				LifeCycleHelper.service.copyTemplate(template, "Default", "/System", context);
				fail("saved as a taken name");
			}
			catch (VersionControlException e) {
				assertTrue(e.getNestedThrowable() instanceof UniquenessException);
			}
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	/**
	 * CLifeCycleTemplate's save of a new template reads it back by its name in its context (a client's copy is not
	 * persistent): where the parent context holds a template of that name too, the context's own answers, and a name only
	 * the parent holds still finds the parent's.
	 */
	@Test
	public void templateOfTheContextAnswersBeforeTheParents() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet system = InProcessServer.siteWithDefaultLifeCycle("LifeCycleChild" + System.nanoTime());
			WTContainerRef site = system.getContainerReference();
			LifeCycleTemplate parent = LifeCycleHelper.service.getLifeCycleTemplate("Default", site);
			WTLibrary library = WTLibrary.newWTLibrary();
			library.setName("LifeCycleChild");
			library.setContainerReference(site);
			PersistenceServerHelper.manager.insert(library);
			WTContainerRef child = WTContainerRef.newWTContainerRef(library);
			LifeCycleTemplate own = LifeCycleTemplate.newLifeCycleTemplate();
			own.setName("Default");
			own.setContainerReference(child);
			FolderHelper.assignLocation(own, system);
			own = (LifeCycleTemplate) PersistenceHelper.manager.store(own);
			assertEquals(PersistenceHelper.getObjectIdentifier(own), PersistenceHelper.getObjectIdentifier(LifeCycleHelper.service.getLifeCycleTemplate("Default", child)));
			assertEquals(PersistenceHelper.getObjectIdentifier(parent), PersistenceHelper.getObjectIdentifier(LifeCycleHelper.service.getLifeCycleTemplate("Default", site)));
			LifeCycleTemplate other = LifeCycleHelper.service.copyTemplate(parent, "Other", "/System", site);
			assertEquals(PersistenceHelper.getObjectIdentifier(other), PersistenceHelper.getObjectIdentifier(LifeCycleHelper.service.getLifeCycleTemplate("Other", child)));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static WfProcess process(Persistable object, WfState state, Vector<Persistable> stored) throws Exception {
		WfProcess process = new WfProcess();
		process.setName("LifeCycleServiceTest");
		process.setState(state);
		process.setBusinessObjReference(new ReferenceFactory().getReferenceString(object));
		process = (WfProcess) PersistenceHelper.manager.store(process);
		stored.add(process);
		return process;
	}
}
