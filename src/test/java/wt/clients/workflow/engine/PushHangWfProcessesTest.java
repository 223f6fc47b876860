package wt.clients.workflow.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;

/**
 * Runs the push of PushHangWfProcesses (its -commit mode, for one process) on the services started in this JVM: an
 * open activity whose assignments are all completed is completed, one that still has an accepted assignment is not.
 */
public class PushHangWfProcessesTest {

	private static List<Persistable> stored = new ArrayList<Persistable>();

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() throws Exception {
		try {
			for (Persistable object : stored)
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(object)));
		}
		finally {
			InProcessServer.stop();
		}
	}

	private static Persistable store(Persistable object) throws Exception {
		object = PersistenceHelper.manager.store(object);
		stored.add(0, object);
		return object;
	}

	private static WfAssignedActivity activity(WfProcess process, String... statuses) throws Exception {
		WfAssignedActivity activity = new WfAssignedActivity();
		activity.setName("activity");
		activity.setState(WfState.OPEN_RUNNING);
		activity.setParentProcessRef(ObjectReference.newObjectReference(process));
		activity = (WfAssignedActivity) store(activity);
		for (String status : statuses) {
			WfAssignment assignment = new WfAssignment();
			assignment.setStatus(status);
			assignment = (WfAssignment) store(assignment);
			ActivityAssignmentLink link = new ActivityAssignmentLink();
			link.setRoleAObject(activity);
			link.setRoleBObject(assignment);
			store(link);
		}
		return activity;
	}

	@Test
	public void completesOnlyActivitiesWithoutOpenAssignments() throws Exception {
		WfProcess process = new WfProcess();
		process.setName("PushHangWfProcessesTest");
		process.setState(WfState.OPEN_RUNNING);
		process = (WfProcess) store(process);
		WfAssignedActivity hung = activity(process, "COMPLETED");
		WfAssignedActivity working = activity(process, "COMPLETED", "ACCEPTED");
		PushHangWfProcesses.PushWfProcess(Boolean.TRUE, Boolean.FALSE, Long.valueOf(PersistenceHelper.getObjectIdentifier(process).getId()), null);
		assertEquals(WfState.CLOSED_COMPLETED, ((WfAssignedActivity) PersistenceHelper.manager.refresh(hung)).getState());
		assertEquals(WfState.OPEN_RUNNING, ((WfAssignedActivity) PersistenceHelper.manager.refresh(working)).getState());
	}
}
