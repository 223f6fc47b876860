package wt.clients.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.AppletHost;
import wt.clients.util.TaskDelegateFactory;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.IteratedFolderMemberLink;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;

/**
 * The definer applets open this frame through the task delegate of process templates; a new template saved in it is
 * stored in the System cabinet of the context, where the definer service finds it by name.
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

	private static void saveInFrame() throws Exception {
		ExchangeContainer container = InProcessServer.storeWithDomains("NavigatorTest" + System.nanoTime());
		WTContainerRef context = WTContainerRef.newWTContainerRef(container);
		Cabinet cabinet = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test", context);
		ProcessNavigatorFrame frame = new ProcessNavigatorFrame(null, context, true);
		try {
			frame.setVisible(true);
			String name = "Review " + System.nanoTime();
			frame.nameTextField.setText(name);
			frame.descriptionTextArea.setText("Review the part");
			frame.save();
			assertTrue(PersistenceHelper.isPersistent(frame.getTemplate()));
			assertFalse(frame.nameTextField.isEditable());
			assertEquals(PersistenceHelper.getObjectIdentifier(frame.getTemplate().getMaster()),
					PersistenceHelper.getObjectIdentifier(WfDefinerHelper.service.getProcessDefinition(name, context)));
			assertEquals("Review the part", WfDefinerHelper.service.getProcessDefinition(name, context, false).getDescription());
		}
		finally {
			AppletHost.dismissDialogs(frame);
			frame.dispose();
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			WfProcessTemplate template = frame.getTemplate();
			if (template != null && PersistenceHelper.isPersistent(template)) {
				long branch = template.getIterationInfo().getBranchId();
				QuerySpec links = new QuerySpec(IteratedFolderMemberLink.class);
				links.appendWhere(new SearchCondition(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId", SearchCondition.EQUAL,
						Long.valueOf(branch)), new int[] { 0 });
				for (QueryResult found = PersistenceHelper.manager.find(links); found.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
				PersistenceServerHelper.manager.remove(template);
				PersistenceServerHelper.manager.remove(template.getMaster());
				PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(ControlBranch.class, branch)));
			}
			PersistenceHelper.manager.delete(cabinet);
			InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
		}
	}
}
