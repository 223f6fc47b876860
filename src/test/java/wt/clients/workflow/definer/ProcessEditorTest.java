package wt.clients.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.InProcessServer;
import wt.clients.AppletHost;
import wt.pom.Transaction;
import wt.project.Role;
import wt.session.SessionContext;
import wt.util.WTContext;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.work.WfRoleAssignee;

public class ProcessEditorTest {

	@Test
	public void appletOpensWithItsButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ProcessEditor applet = new ProcessEditor();
		Frame frame = new Frame("ProcessEditor");
		try {
			AppletHost.open(frame, applet, 550, 475, Collections.emptyMap());
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("158"), applet.initiateButton.getLabel());
				assertEquals(rb.getString("385"), applet.externalizeButton.getLabel());
				assertTrue(applet.initiateButton.isShowing());
			});
			AppletHost.dismissDialogs(frame);
		}
		finally {
			AppletHost.close(frame);
		}
	}

	/** ProcessEditor's Help: Util.showHelp("WfAdminHelp") shows the page that DefinerHelpRB names for the topic. */
	@Test
	public void helpShowsTheEditorsHelpPage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		URL base = new URL("http://localhost/wt/");
		List<URL> shown = new ArrayList<URL>();
		AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("showDocument"))
						shown.add((URL) args[0]);
					return null;
				});
		Applet applet = new Applet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int w, int h) { }
		});
		applet.setLocale(Locale.getDefault());
		EventQueue.invokeAndWait(() -> {
			WTContext.init(applet);
			try {
				Util.showHelp("WfAdminHelp");
			}
			finally {
				WTContext.getContext(applet).destroy(applet);
			}
		});
		assertEquals(List.of(new URL(base, "wt/helpfiles/WfAdminHelp.html")), shown);
	}

	/** A role that two participants of the activity bring stays in the role setup when one of them is removed. */
	@Test
	public void roleOfTwoParticipantsStaysWhenOneIsRemoved() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			Transaction transaction = new Transaction();
			try {
				InProcessServer.start();
				try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
					transaction.start();
					InProcessServer.siteCabinet("RoleSetup" + System.nanoTime());
					WfProcessTemplateEditor processEditor = new WfProcessTemplateEditor();
					processEditor.populateWfTemplate(new WfProcessTemplate());
					WfAssignedActivityTemplate activity = new WfAssignedActivityTemplate();
					activity.setName("Review task");
					WfAssignedActivityTemplateEditor editor = new WfAssignedActivityTemplateEditor();
					editor.populateWfTemplate(activity, processEditor);
					WfAssignedActivityRoleSetup setup = new WfAssignedActivityRoleSetup(editor, new WfAssignedActivityTemplateParticipants(editor),
							new WfAssignedActivityResourcePool(editor));
					setup.initialize();
					WfRoleAssignee promoter = new WfRoleAssignee();
					promoter.setRole(Role.toRole("PROMOTER"));
					setup.assigneeAdded(new ParticipantsChangeEvent(promoter));
					setup.assigneeAdded(new ParticipantsChangeEvent(promoter));
					setup.assigneeRemoved(new ParticipantsChangeEvent(promoter));
					assertEquals(1, setup.setupList.getNumberOfRows());
				}
				finally {
					InProcessServer.setSiteContainer(null);
					transaction.rollback();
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
}
