package wt.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogate;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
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
