package wt.workflow.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.workflow.engine.PushHangWfProcesses;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.vc.IterationInfo;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does; the workflow
 * engine finds the open processes of a container and terminates one, which then can't be
 * terminated again.
 */
public class StandardWfEngineServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void terminatesAnOpenProcessOfAContainer() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = container("WfEngineTest");
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			WfProcess running = process(WfState.OPEN_RUNNING, containerRef);
			WfProcess closed = process(WfState.CLOSED_COMPLETED, containerRef);
			try {
				QueryResult open = WfEngineHelper.service.getProcesses(WfState.OPEN, containerRef);
				assertEquals(1, open.size());
				running = (WfProcess) WfEngineHelper.service.changeState((WfProcess) open.nextElement(), WfTransition.TERMINATE);
				assertEquals(WfState.CLOSED_TERMINATED, ((WfProcess) PersistenceHelper.manager.refresh(running)).getState());
				assertEquals(0, WfEngineHelper.service.getProcesses(WfState.OPEN_RUNNING, containerRef).size());
				try {
					WfEngineHelper.service.changeState(running, WfTransition.TERMINATE);
					fail("a closed process was terminated");
				}
				catch (WTException e) {
				}
			}
			finally {
				PersistenceHelper.manager.delete(running);
				PersistenceHelper.manager.delete(closed);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	/**
	 * A template start, review (wcadmin), robot, approve (its role), end, started with a team template that gives the role
	 * wcadmin and holds another role with nobody in it: the process team holds wcadmin in that role; starting it gives
	 * review a work item, completing that passes the robot and gives approve one, and PushHangWfProcesses completing
	 * approve ends the process.
	 */
	@Test
	public void runsTheActivitiesOfATemplateAlongItsLinks() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPrincipal admin = SessionHelper.manager.getPrincipal();
			ExchangeContainer container = container("WfEngineRunTest");
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("WfEngineRunTest" + System.nanoTime(), (AdminDomainRef) null, "test", containerRef);
			List<Persistable> stored = new ArrayList<Persistable>();
			WfProcessTemplateMaster master = new WfProcessTemplateMaster();
			master.setName("Run");
			master.setContainerReference(containerRef);
			WfProcessTemplate template = new WfProcessTemplate();
			template.setMaster(master);
			template.setIterationInfo(IterationInfo.newIterationInfo());
			template.setContainerReference(containerRef);
			FolderHelper.assignLocation(template, cabinet);
			template = (WfProcessTemplate) PersistenceHelper.manager.store(template);
			try {
				WfAssignedActivityTemplate review = new WfAssignedActivityTemplate();
				WfPrincipalAssignee principal = new WfPrincipalAssignee();
				principal.setPrincipal(WTPrincipalReference.newWTPrincipalReference(admin));
				review.addPrincipalAssignee(principal);
				WfAssignedActivityTemplate approve = new WfAssignedActivityTemplate();
				WfRoleAssignee role = new WfRoleAssignee();
				role.setRole(Role.PROMOTER);
				approve.addRoleAssignee(role);
				WfNodeTemplate previous = template;
				for (WfNodeTemplate node : new WfNodeTemplate[] { review, new WfInternalMethodTemplate(), approve, template }) {
					if (node != template) {
						node.setName(node == approve ? "Approve" : node == review ? "Review" : "Robot");
						node.setParentTemplate(ObjectReference.newObjectReference(template));
						stored.add(node = (WfNodeTemplate) PersistenceHelper.manager.store(node));
					}
					NodeTemplateLink link = new NodeTemplateLink();
					link.setParentTemplate(ObjectReference.newObjectReference(template));
					link.setRoleAObject(previous);
					link.setRoleBObject(node);
					stored.add(0, PersistenceHelper.manager.store(link));
					previous = node;
				}
				TeamTemplate team = (TeamTemplate) TeamHelper.service.createTeamTemplate(containerRef, "Run", "/" + cabinet.getName(), null, null, true).getObject();
				stored.add(team);
				TeamHelper.service.addRolePrincipalMap(Role.PROMOTER, admin, team);
				TeamHelper.service.addRolePrincipalMap(Role.SUBMITTER, null, team);
				WfProcess process = WfEngineHelper.service.createProcess(template, TeamTemplateReference.newTeamTemplateReference(team), containerRef);
				stored.add(0, process);
				Team processTeam = (Team) process.getTeamId().getObject();
				stored.add(processTeam);
				assertEquals(Map.of(Role.PROMOTER, List.of(WTPrincipalReference.newWTPrincipalReference(admin))), processTeam.getRolePrincipalMap());
				process = WfEngineHelper.service.startProcess(process, new ProcessData());
				assertEquals(WfState.OPEN_RUNNING, process.getState());
				WorkItem item = workItem(process, stored, "Review");
				assertEquals(admin.getName(), ((WfPrincipalAssignee) item.getAssignee()).getPrincipal().getName());
				WorkflowHelper.service.workComplete(item);
				item = workItem(process, stored, "Approve");
				WfAssignment assignment = (WfAssignment) PersistenceHelper.manager.navigate(item.getSource().getObject(), "assignment", ActivityAssignmentLink.class).nextElement();
				assignment.setStatus("COMPLETED");
				PersistenceHelper.manager.save(assignment);
				PushHangWfProcesses.PushWfProcess(Boolean.TRUE, Boolean.FALSE, Long.valueOf(PersistenceHelper.getObjectIdentifier(process).getId()), null);
				assertEquals(WfState.CLOSED_COMPLETED, ((WfProcess) PersistenceHelper.manager.refresh(process)).getState());
			}
			finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (Persistable object : stored) {
					if (object instanceof Team)
						TeamHelper.service.deleteRolePrincipalMap(null, null, (Team) object);
					PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(object)));
				}
				InProcessServer.removeWithBranch(template);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static WorkItem workItem(WfProcess process, List<Persistable> stored, String activityName) throws Exception {
		QuerySpec spec = new QuerySpec(WfAssignedActivity.class);
		spec.appendWhere(new SearchCondition(WfAssignedActivity.class, "parentProcessRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(process).getId())), new int[] { 0 });
		QueryResult activities = PersistenceHelper.manager.find(spec);
		WfAssignedActivity activity = null;
		while (activities.hasMoreElements()) {
			WfAssignedActivity each = (WfAssignedActivity) activities.nextElement();
			assertEquals(each.getName().equals(activityName) ? WfState.OPEN_RUNNING : WfState.CLOSED_COMPLETED, each.getState());
			if (each.getName().equals(activityName))
				activity = each;
		}
		stored.add(0, activity);
		QueryResult links = PersistenceHelper.manager.navigate(activity, "assignment", ActivityAssignmentLink.class, false);
		while (links.hasMoreElements()) {
			Persistable link = (Persistable) links.nextElement();
			stored.add(0, ((ActivityAssignmentLink) link).getRoleBObject());
			stored.add(0, link);
		}
		spec = new QuerySpec(WorkItem.class);
		spec.appendWhere(new SearchCondition(WorkItem.class, "source.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(activity).getId())), new int[] { 0 });
		QueryResult items = PersistenceHelper.manager.find(spec);
		assertEquals(1, items.size());
		stored.add(0, (Persistable) items.nextElement());
		return (WorkItem) stored.get(0);
	}

	private static WfProcess process(WfState state, WTContainerRef containerRef) throws Exception {
		WfProcess process = new WfProcess();
		process.setName("WfEngineServiceTest");
		process.setState(state);
		process.setContainerReference(containerRef);
		return (WfProcess) PersistenceHelper.manager.store(process);
	}

	private static ExchangeContainer container(String name) throws Exception {
		return InProcessServer.storeWithDomains(name + System.currentTimeMillis());
	}
}
