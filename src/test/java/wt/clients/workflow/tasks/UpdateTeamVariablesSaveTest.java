package wt.clients.workflow.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Collections;

import org.junit.Test;

import wt.InProcessServer;
import wt.clients.AppletHost;
import wt.clients.beans.lifecycle.JITProjectPanel;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WorkItem;

/**
 * Opens UpdateTeamVariables, over the services started in this JVM (on the event thread, which holds the method
 * context), on a work item whose activity holds a team template saved for its Team variable: the template is chosen,
 * and Save stores another one chosen there.
 */
public class UpdateTeamVariablesSaveTest {

	private interface Task {
		void run() throws Exception;
	}

	private static void onEventThread(Task task) throws Exception {
		Exception[] failure = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				task.run();
			}
			catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	@Test
	public void showsAndSavesTheTeamTemplateOfATeamVariable() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		String name = "TeamVariables" + System.currentTimeMillis();
		Persistable[] held = new Persistable[6];
		Object[] session = new Object[1];
		onEventThread(() -> {
			InProcessServer.start();
			session[0] = new SessionContext.TempSessionContext();
			held[5] = InProcessServer.siteCabinet(name);
			WTContainerRef containerRef = ((Cabinet) held[5]).getContainerReference();
			held[4] = (TeamTemplate) TeamHelper.service.createTeamTemplate(containerRef, name + "a", "/System", null, null, true).getObject();
			held[3] = (TeamTemplate) TeamHelper.service.createTeamTemplate(containerRef, name + "b", "/System", null, null, true).getObject();
			WfAssignedActivityTemplate template = new WfAssignedActivityTemplate();
			WfVariableInfo variable = WfVariableInfo.newWfVariableInfo();
			variable.setName("reviewTeam");
			variable.setTypeName(Team.class.getName());
			template.getContextSignature().addVariableInfo(variable);
			held[2] = PersistenceHelper.manager.store(template);
			WfAssignedActivity activity = new WfAssignedActivity();
			activity.setTemplateReference(ObjectReference.newObjectReference(held[2]));
			activity.setContext(new ProcessData());
			activity.getContext().setValue("reviewTeam", held[4]);
			held[1] = PersistenceHelper.manager.store(activity);
			WorkItem item = WorkItem.newWorkItem();
			item.setSource(ObjectReference.newObjectReference(held[1]));
			held[0] = PersistenceHelper.manager.store(item);
		});
		UpdateTeamVariables applet = new UpdateTeamVariables();
		Frame frame = new Frame("UpdateTeamVariables");
		try {
			assertEquals(0, AppletHost.open(frame, applet, 500, 500,
					Collections.singletonMap("oid", new ReferenceFactory().getReferenceString(held[0]))));
			onEventThread(() -> {
				JITProjectPanel selector = (JITProjectPanel) applet.teams.get("reviewTeam");
				assertEquals(name + "a", selector.getSelectedTeamTemplate().getName());
				selector.setSelectedTeamTemplate(name + "b");
				applet.saveButton_ActionPerformed(null);
				WfActivity activity = (WfActivity) PersistenceHelper.manager.refresh(held[1]);
				assertEquals(name + "b", ((TeamTemplate) activity.getContext().getValue("reviewTeam")).getName());
			});
		}
		finally {
			AppletHost.close(frame);
			onEventThread(() -> {
				try {
					InProcessServer.setSiteContainer(null);
					MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
					for (Persistable object : held)
						if (object != null)
							PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(object)));
					if (held[5] != null)
						InProcessServer.deleteWithDomains((ExchangeContainer) ((Cabinet) held[5]).getContainerReference().getReferencedContainer());
				}
				finally {
					((SessionContext.TempSessionContext) session[0]).close();
					InProcessServer.stop();
				}
			});
		}
	}
}
