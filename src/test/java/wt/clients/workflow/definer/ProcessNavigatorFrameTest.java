package wt.clients.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.AppletHost;
import wt.clients.util.TaskDelegateFactory;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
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
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.engine.WfOverdueActionType;

/**
 * The definer applets open this frame through the task delegate of process templates; a new template saved in it is
 * stored in the System cabinet of the context, where the definer service finds it by name, with what its properties
 * dialog sets; an activity of the template opens its own property sheet from the frame.
 */
public class ProcessNavigatorFrameTest {

	@Test
	public void savesANewTemplateThatTheDefinerServiceFinds() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		assertTrue(TaskDelegateFactory.instantiateTaskDelegate(WfProcessTemplate.class) instanceof WfProcessTemplateTaskDelegate);
		EventQueue.invokeAndWait(() -> {
			try {
				InProcessServer.start();
				try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
					SessionHelper.manager.setAdministrator();
					SessionServerHelper.manager.setAccessEnforced(false);
					saveInFrame();
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
			finally {
				InProcessServer.stop();
			}
		});
	}

	/** A stored check point robot is populated as a check point, not as a generic robot. */
	@Test
	public void checkPointRobotPopulatesAsCheckPoint() throws Exception {
		WfInternalMethodTemplate robot = WfInternalMethodTemplate.newWfInternalMethodTemplate(null);
		robot.setName("Checkpoint 1");
		robot.setMethodName("checkPoint");
		WfInternalMethodTemplateEditor editor = new WfInternalMethodTemplateEditor();
		editor.populateWfTemplate(robot);
		assertEquals(WfInternalMethodTemplateEditor.CHECK_POINT, editor.getSubtype());
		assertTrue(editor.isCheckPoint());
	}

	private static void changeRobotType(ProcessNavigatorFrame frame, WfInternalMethodTemplate robot) throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB");
		ProcessNavigatorFrame.PropertiesDialog dialog = frame.showNodeProperties(Arrays.asList(frame.nodeList.getItems()).indexOf("Submit it"));
		WfInternalMethodTemplatePanel panel = (WfInternalMethodTemplatePanel) dialog.properties;
		assertEquals(rb.getString("98"), panel.robotTypeChoice.getSelectedItem());
		panel.robotTypeChoice.select(rb.getString("99"));
		dialog.ok();
		assertEquals("promote", ((WfInternalMethodTemplate) PersistenceHelper.manager.refresh(robot)).getMethodName());
	}

	private static void addedNodeSheets(ProcessNavigatorFrame frame, ProcessNavigatorFrame target) throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB");
		List<String> names = Arrays.asList(frame.nodeList.getItems());
		ProcessNavigatorFrame.PropertiesDialog dialog = frame.showNodeProperties(names.indexOf("Notification 2"));
		assertEquals(rb.getString("131"), assertThrows(WTException.class, dialog::ok).getLocalizedMessage());
		((WfNotifierTemplatePanel) dialog.properties).wfNotifierMessage.subjectTextField.setText("Checked");
		dialog.ok();

		WfInternalMethodTemplate robot = (WfInternalMethodTemplate) frame.addNode(1, "Bot");
		dialog = frame.showNodeProperties(frame.nodeList.getItemCount() - 1);
		((WfInternalMethodTemplatePanel) dialog.properties).robotTypeChoice.select(rb.getString("99"));
		dialog.ok();
		assertEquals("promote", ((WfInternalMethodTemplate) PersistenceHelper.manager.refresh(robot)).getMethodName());

		String targetName = "Target " + System.nanoTime();
		assertThrows(WTException.class, () -> frame.addNode(3, targetName));
		target.nameTextField.setText(targetName);
		target.save();
		WfProxyTemplate proxy = (WfProxyTemplate) frame.addNode(3, targetName);
		assertEquals(PersistenceHelper.getObjectIdentifier(target.getTemplate()), PersistenceHelper.getObjectIdentifier(proxy.getTargetTemplate()));
		dialog = frame.showNodeProperties(frame.nodeList.getItemCount() - 1);
		dialog.properties.wfTemplateObjectTiming.dueDaysField.setText("3");
		dialog.ok();
		assertEquals(3L * 24 * 60 * 60 * 1000, ((WfProxyTemplate) PersistenceHelper.manager.refresh(proxy)).getDuration().getTimeToElapse());
	}

	private static void saveInFrame() throws Exception {
		ExchangeContainer container = InProcessServer.storeWithDomains("NavigatorTest" + System.nanoTime());
		WTContainerRef context = WTContainerRef.newWTContainerRef(container);
		Cabinet cabinet = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test", context);
		ProcessNavigatorFrame frame = new ProcessNavigatorFrame(null, context, true);
		ProcessNavigatorFrame target = new ProcessNavigatorFrame(null, context, true);
		try {
			System.setProperty("containerOid", "OR:" + PersistenceHelper.getObjectIdentifier(container).getStringValue());
			frame.setVisible(true);
			assertThrows(WTException.class, () -> frame.link(0, 0));
			assertNull(frame.getTemplate());
			String name = "Review " + System.nanoTime();
			frame.nameTextField.setText(name);
			frame.descriptionTextArea.setText("Review the part");
			frame.save();
			assertTrue(PersistenceHelper.isPersistent(frame.getTemplate()));
			assertFalse(frame.nameTextField.isEditable());
			assertEquals(PersistenceHelper.getObjectIdentifier(frame.getTemplate().getMaster()),
					PersistenceHelper.getObjectIdentifier(WfDefinerHelper.service.getProcessDefinition(name, context)));
			assertEquals("Review the part", WfDefinerHelper.service.getProcessDefinition(name, context, false).getDescription());
			assertTrue(frame.addNode(0, "Check") instanceof WfAssignedActivityTemplate);
			assertEquals("sendNotification", ((WfInternalMethodTemplate) frame.addNode(2, "")).getMethodName());
			frame.link(0, 0);
			frame.link(1, 1);
			frame.link(2, 2);
			frame.removeLink(1);
			assertEquals(List.of("Start -> Check", "Notification 2 -> End"), Arrays.asList(frame.linkList.getItems()));
			addedNodeSheets(frame, target);

			ProcessNavigatorFrame.PropertiesDialog dialog = frame.showProperties();
			dialog.properties.wfTemplateObjectTiming.dueDaysField.setText("-2");
			assertThrows(WTException.class, dialog::ok);
			dialog.properties.wfTemplateObjectTiming.dueDaysField.setText("2");
			dialog.properties.wfTemplateObjectTiming.completeOverdueCheckbox.setState(true);
			dialog.properties.wfTemplateObjectVariables.nameTextField.setText("approved");
			dialog.properties.wfTemplateObjectVariables.typeTextField.setText("java.lang.Boolean");
			dialog.properties.wfTemplateObjectVariables.defaultTextField.setText("true");
			dialog.properties.wfTemplateObjectVariables.addVariable();
			dialog.ok();
			frame.save();
			WfProcessTemplate stored = WfDefinerHelper.service.getProcessDefinition(name, context, false);
			assertEquals(2L * 24 * 60 * 60 * 1000, stored.getDuration().getTimeToElapse());
			assertTrue(stored.getEventConfiguration().isOverdueAction(WfOverdueActionType.COMPLETE));
			assertEquals(Boolean.TRUE, stored.getContextSignature().getVariableInfo("approved").getDefaultValue());

			WfAssignedActivityTemplate activity = new WfAssignedActivityTemplate();
			activity.setName("Review task");
			activity.setParentTemplate(ObjectReference.newObjectReference(stored));
			activity = (WfAssignedActivityTemplate) PersistenceHelper.manager.store(activity);
			WfInternalMethodTemplate robot = WfInternalMethodTemplate.newWfInternalMethodTemplate(context);
			robot.setName("Submit it");
			robot.setMethodName("submit");
			robot.setParentTemplate(ObjectReference.newObjectReference(stored));
			robot = (WfInternalMethodTemplate) PersistenceHelper.manager.store(robot);
			ProcessStepTemplateLink step = (ProcessStepTemplateLink) PersistenceHelper.manager.store(ProcessStepTemplateLink.newProcessStepTemplateLink(stored, robot));
			ProcessNavigatorFrame reopened = new ProcessNavigatorFrame(stored, context, true);
			int[] errors = new int[1];
			Thread dismisser = new Thread(() -> {
				try {
					for (;; Thread.sleep(200))
						errors[0] += AppletHost.dismissDialogs(reopened);
				}
				catch (Exception e) {
				}
			});
			dismisser.start();
			try {
				assertEquals(List.of("Start -> Check", "Notification 2 -> End"), Arrays.asList(reopened.linkList.getItems()));
				changeRobotType(reopened, robot);
				ProcessNavigatorFrame.PropertiesDialog nodeDialog = reopened.showNodeProperties(Arrays.asList(reopened.nodeList.getItems()).indexOf("Review task"));
				assertEquals(0, errors[0]);
				nodeDialog.properties.wfTemplateObjectTiming.dueDaysField.setText("1");
				nodeDialog.properties.wfTemplateObjectTiming.dueDaysField.setText("1");
				nodeDialog.ok();
				assertEquals(24L * 60 * 60 * 1000, ((WfAssignedActivityTemplate) PersistenceHelper.manager.refresh(activity)).getDuration().getTimeToElapse());
			}
			finally {
				dismisser.interrupt();
				AppletHost.dismissDialogs(reopened);
				reopened.dispose();
				PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(activity));
				PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(step));
				PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(robot));
			}
		}
		finally {
			System.clearProperty("containerOid");
			AppletHost.dismissDialogs(frame);
			frame.dispose();
			target.dispose();
			if (target.getTemplate() != null)
				InProcessServer.removeWithBranch(target.getTemplate());
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			WfProcessTemplate template = frame.getTemplate();
			if (template != null && PersistenceHelper.isPersistent(template)) {
				for (Class part : new Class[] { NodeTemplateLink.class, ProcessStepTemplateLink.class, WfNodeTemplate.class }) {
					QuerySpec spec = new QuerySpec(part);
					spec.appendWhere(new SearchCondition(part, part == ProcessStepTemplateLink.class ? "roleAObjectRef.key.id" : "parentTemplate.key.id",
							SearchCondition.EQUAL, Long.valueOf(PersistenceHelper.getObjectIdentifier(template).getId())), new int[] { 0 });
					for (QueryResult parts = PersistenceHelper.manager.find(spec); parts.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) parts.nextElement());
				}
				InProcessServer.removeWithBranch(template);
			}
			PersistenceHelper.manager.delete(cabinet);
			InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
		}
	}
}
