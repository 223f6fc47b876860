package wt.clients.workflow.initiate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.clients.beans.PrincipalSelectionPanel;
import wt.clients.beans.RapidFind;
import wt.clients.beans.WTTextArea;
import wt.clients.workflow.definer.Util;
import wt.fc.ReferenceFactory;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.WfDueDate;

public class InitiateWorkflowFrameTest {

	@BeforeClass
	public static void startServices() throws Exception {
		EventQueue.invokeAndWait(() -> {
			try {
				InProcessServer.start();
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@AfterClass
	public static void stopServices() throws Exception {
		EventQueue.invokeAndWait(InProcessServer::stop);
	}

	private static void dismissDialogs() throws Exception {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing())
				EventQueue.invokeAndWait(w::dispose);
	}

	private static void variable(WfProcessTemplate template, String name, String type, Object value) {
		WfVariableInfo info = new WfVariableInfo();
		info.setName(name);
		info.setTypeName(type);
		info.setDefaultValue(value);
		template.getContextSignature().addVariableInfo(info);
	}

	private static Object control(InitiateWorkflowApplet applet, String name) {
		for (Hashtable row : applet.workFlowVariables)
			if (row != null && name.equals(row.get("VarName")))
				return row.get("Control");
		return null;
	}

	private interface FrameCheck {
		void check(InitiateWorkflowFrame frame, ExchangeContainer container) throws Exception;
	}

	/**
	 * Opens the frame of the template in a site container as the administrator, runs the check on the event thread,
	 * and cleans up.
	 */
	private static void inFrame(WfProcessTemplate template, InitiateWorkflowApplet applet, FrameCheck check) throws Exception {
		Applet editor = new Applet();
		editor.setLocale(Locale.getDefault());
		InitiateWorkflowFrame[] frame = new InitiateWorkflowFrame[1];
		ExchangeContainer[] container = new ExchangeContainer[1];
		SessionContext.TempSessionContext[] session = new SessionContext.TempSessionContext[1];
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					session[0] = new SessionContext.TempSessionContext();
					SessionHelper.manager.setAdministrator();
					SessionServerHelper.manager.setAccessEnforced(false);
					container[0] = InProcessServer.storeWithDomains("Site");
					template.setContainerReference(WTContainerRef.newWTContainerRef(container[0]));
					String oid = new ReferenceFactory().getReferenceString(container[0]);
					editor.setStub(new AppletStub() {
						public boolean isActive() { return true; }
						public URL getDocumentBase() { return null; }
						public URL getCodeBase() { return null; }
						public String getParameter(String name) { return "containerOid".equals(name) ? oid : null; }
						public AppletContext getAppletContext() { return null; }
						public void appletResize(int w, int h) { }
					});
					WTContext.init(editor);
				}
				catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			Throwable[] failure = new Throwable[1];
			EventQueue.invokeLater(() -> {
				try {
					frame[0] = new InitiateWorkflowFrame(template, applet, null);
				}
				catch (Throwable e) {
					failure[0] = e;
				}
			});
			for (int i = 0; i < 300 && frame[0] == null && failure[0] == null; i++) {
				dismissDialogs();
				Thread.sleep(100);
			}
			if (failure[0] != null)
				throw new AssertionError(failure[0]);
			assertNotNull(frame[0]);
			EventQueue.invokeAndWait(() -> {
				try {
					check.check(frame[0], container[0]);
				}
				catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		}
		finally {
			dismissDialogs();
			if (frame[0] != null)
				EventQueue.invokeAndWait(frame[0]::dispose);
			WTContext.getContext(editor).destroy(editor);
			EventQueue.invokeAndWait(() -> {
				try {
					if (container[0] != null)
						InProcessServer.deleteWithDomains(container[0]);
				}
				catch (Exception e) {
					throw new AssertionError(e);
				}
				finally {
					if (session[0] != null)
						session[0].close();
				}
			});
		}
	}

	@Test
	public void showsTemplateAndAControlForEachVariableType() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		WfProcessTemplate template = new WfProcessTemplate();
		template.setName("Review");
		template.setDescription("Review the part");
		variable(template, "reviewer", "wt.org.WTUser", null);
		variable(template, "subject", "wt.part.WTPart", null);
		variable(template, "note", "java.lang.String", "check it");
		Calendar due = Calendar.getInstance();
		due.set(2030, Calendar.JANUARY, 15, 12, 0);
		variable(template, "dueBy", "wt.workflow.engine.WfDueDate", new WfDueDate(due.getTimeInMillis()));
		InitiateWorkflowApplet applet = new InitiateWorkflowApplet(null);
		inFrame(template, applet, (frame, container) -> {
			assertTrue(frame.isShowing());
			assertEquals("Initiate Review", frame.getTitle());
			assertEquals("*Process Name:", applet.processNameLabel.getText());
			assertEquals("Review the part", applet.descriptionTextArea.getText());
			assertTrue(control(applet, "reviewer") instanceof PrincipalSelectionPanel);
			assertTrue(control(applet, "subject") instanceof RapidFind);
			assertTrue(control(applet, "note") instanceof WTTextArea);
			assertEquals("2030-01-15", ((TextField) control(applet, "dueBy")).getText());
			assertEquals(WTContainerRef.newWTContainerRef(container), Util.getContext());
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			assertEquals(WTContainerRef.newWTContainerRef(container), Util.getContext());
		});
	}

	@Test
	public void showsAnUncheckedBoxForABooleanVariableWithoutDefault() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		WfProcessTemplate template = new WfProcessTemplate();
		template.setName("Flagged");
		variable(template, "urgent", "java.lang.Boolean", null);
		variable(template, "note", "java.lang.String", "check it");
		InitiateWorkflowApplet applet = new InitiateWorkflowApplet(null);
		inFrame(template, applet, (frame, container) -> {
			assertTrue(control(applet, "urgent") instanceof Checkbox);
			assertFalse(((Checkbox) control(applet, "urgent")).getState());
			assertTrue(control(applet, "note") instanceof WTTextArea);
		});
	}
}
