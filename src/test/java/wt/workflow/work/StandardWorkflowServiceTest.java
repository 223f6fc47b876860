package wt.workflow.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;

/**
 * Starts the services in this JVM; a task assigned through a role gets the role permissions its activity template sets
 * for that role, and the pool of a role that names a process role holds that role's players in the process team.
 */
public class StandardWorkflowServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void permissionsAndPoolComeFromTheActivityTemplate() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPrincipal admin = SessionHelper.manager.getPrincipal();
			Team team = (Team) PersistenceHelper.manager.store(new Team());
			TeamHelper.service.addRolePrincipalMap(Role.PROMOTER, admin, team);
			WfProcess process = new WfProcess();
			process.setName("WorkflowServiceTest");
			process.setState(WfState.OPEN_RUNNING);
			process.setTeamId(TeamReference.newTeamReference(team));
			process = (WfProcess) PersistenceHelper.manager.store(process);
			WfAssignedActivityTemplate template = new WfAssignedActivityTemplate();
			template.setName("Set up participants");
			HashMap<Role, Vector<String>> pool = new HashMap<Role, Vector<String>>();
			pool.put(Role.PROMOTER, new Vector<String>(List.of(Role.PROMOTER.getStringValue())));
			template.getContextSignature().setResourcePool(pool);
			HashMap<Role, Boolean[]> setup = new HashMap<Role, Boolean[]>();
			setup.put(Role.PROMOTER, new Boolean[] { true, true, false });
			template.getContextSignature().setRouteSetupInfoForAssignee("SUBMITTER_Role", setup);
			template = (WfAssignedActivityTemplate) PersistenceHelper.manager.store(template);
			WfAssignedActivity activity = new WfAssignedActivity();
			activity.setName("Set up participants");
			activity.setParentProcessRef(ObjectReference.newObjectReference(process));
			activity.setTemplateReference(ObjectReference.newObjectReference(template));
			activity = (WfAssignedActivity) PersistenceHelper.manager.store(activity);
			WorkItem workItem = WorkItem.newWorkItem();
			workItem.setSource(ObjectReference.newObjectReference(activity));
			WfRoleAssignee assignee = new WfRoleAssignee();
			assignee.setRole(Role.SUBMITTER);
			workItem.setAssignee(assignee);
			workItem = (WorkItem) PersistenceHelper.manager.store(workItem);
			try {
				workItem = (WorkItem) PersistenceHelper.manager.refresh(workItem);
				HashMap<Role, Boolean[]> permissions = WorkflowHelper.service.getPermissionMap(workItem);
				assertEquals(1, permissions.size());
				assertArrayEquals(new Boolean[] { true, true, false }, permissions.get(Role.PROMOTER));
				assertEquals(List.of(WTPrincipalReference.newWTPrincipalReference(admin)), WorkflowHelper.service.getPoolMembers(workItem, Role.PROMOTER));
				assertEquals(0, WorkflowHelper.service.getPoolMembers(workItem, Role.SUBMITTER).size());
			}
			finally {
				PersistenceHelper.manager.delete(workItem);
				PersistenceHelper.manager.delete(activity);
				PersistenceHelper.manager.delete(template);
				PersistenceHelper.manager.delete(process);
				TeamHelper.service.deleteRolePrincipalMap(Role.PROMOTER, admin, team);
				PersistenceHelper.manager.delete(team);
			}
		}
	}
}
