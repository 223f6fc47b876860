package wt.clients.workflow.definer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

import wt.ChildJvm;
import wt.clients.AppletHost;
import wt.clients.gui.OkCancelDialog;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.definer.WfProcessTemplate;

/**
 * The page drives the applet through doAction: after wt.admin.Install wcadmin (server manager on port 5581), a client
 * holding the applet opens the process navigator frame for a new template, saves it through the definer service of
 * the method server, the client reads the template's row of ProcessEditor (Server.getProcessInfo, run in the client),
 * and the view action, given the template's oid, opens it read-only; the client then deletes the template, whose
 * cabinet goes with the site container.
 */
public class WfTemplateEditorAppletTest {

	@Test
	public void viewsTheTemplateANewActionSaved() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ChildJvm jvm = new ChildJvm("5581");
		jvm.onInstalledSite(jetty -> {
			String out = jvm.signedInClient(jetty, Page.class.getName());
			assertTrue(out, out.contains("info true System\n"));
			assertTrue(out, out.contains("viewed true editable false\n"));
			assertTrue(out, out.contains("\ndeleted\n"));
		});
	}

	@Test
	public void deleteLatestIterationDeletesOnlyTheSingleIterationTemplate() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ChildJvm jvm = new ChildJvm("5581");
		jvm.onInstalledSite(jetty -> {
			String out = jvm.signedInClient(jetty, DeleteIterationPage.class.getName());
			assertTrue(out, out.contains("\niterations kept 2 single 0\n"));
		});
	}

	@Test
	public void deletesNothingWhenTheSelectionFailsToLoad() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		WfTemplateEditorApplet applet = new WfTemplateEditorApplet();
		Frame frame = new Frame("WfTemplateEditorApplet");
		try {
			AppletHost.open(frame, applet, 300, 200, Collections.emptyMap());
			applet.wfTemplatesHashTable = new Hashtable<>(Collections.singletonMap("Review", "earlier selection"));
			applet.doAction("deleteWfProcessTemplate", "wt.workflow.definer.WfProcessTemplateMaster:1");
			assertTrue(applet.wfTemplatesHashTable.isEmpty());
		}
		finally {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Makes two templates, the first with two iterations, and deletes the latest iteration of both: the first's is
	 * kept (No), the second, which has one, is deleted (OK).
	 */
	public static class DeleteIterationPage {

		public static void main(String[] args) {
			try {
				run();
			}
			catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			System.exit(0);
		}

		private static void run() throws Exception {
			WfTemplateEditorApplet applet = new WfTemplateEditorApplet();
			AppletHost.open(new Frame("WfTemplateEditorApplet"), applet, 300, 200, Collections.emptyMap());
			WfProcessTemplate kept = create(applet);
			WfProcessTemplate single = create(applet);
			try {
				WorkInProgressHelper.service.checkout(kept, WorkInProgressHelper.service.getCheckoutFolder(), "");
				WorkInProgressHelper.service.checkin(WorkInProgressHelper.service.workingCopyOf(kept), "");
				Thread answers = new Thread(() -> {
					while (!Thread.interrupted()) {
						EventQueue.invokeLater(() -> {
							for (Window w : Window.getWindows())
								if (!w.isShowing())
									continue;
								else if (w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
										&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
									((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.NO_OPTION);
								else if (w instanceof OkCancelDialog)
									ok(w);
								else if (w instanceof Dialog)
									w.dispose();
						});
						try {
							Thread.sleep(200);
						}
						catch (InterruptedException e) {
							return;
						}
					}
				});
				answers.setDaemon(true);
				answers.start();
				ReferenceFactory factory = new ReferenceFactory();
				applet.doAction("deleteLatestIterationOfWfProcessTemplate",
						factory.getReferenceString(kept.getMaster()) + "," + factory.getReferenceString(single.getMaster()));
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t instanceof WfTemplateEditorApplet.DeleteIterationThread)
						t.join(60000);
				answers.interrupt();
				System.out.println("iterations kept " + VersionControlHelper.service.allIterationsOf(kept.getMaster()).size()
						+ " single " + VersionControlHelper.service.allIterationsOf(single.getMaster()).size());
			}
			finally {
				for (WfProcessTemplate template : new WfProcessTemplate[] { kept, single }) {
					QueryResult iterations = VersionControlHelper.service.allIterationsOf(template.getMaster());
					if (iterations.size() > 0) {
						while (iterations.hasMoreElements())
							PersistenceHelper.manager.delete((Persistable) iterations.nextElement());
						PersistenceHelper.manager.delete(template.getMaster());
					}
				}
			}
		}

		/** Clicks the first button of the dialog, its OK. */
		private static boolean ok(java.awt.Container container) {
			for (java.awt.Component c : container.getComponents())
				if (c instanceof Button) {
					c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
					return true;
				}
				else if (c instanceof java.awt.Container && ok((java.awt.Container) c))
					return true;
			return false;
		}

		private static WfProcessTemplate create(WfTemplateEditorApplet applet) throws Exception {
			applet.doAction("newWfProcessTemplate", "");
			ProcessNavigatorFrame created = Page.navigator(null);
			String name = "Review " + System.nanoTime();
			EventQueue.invokeAndWait(() -> {
				created.nameTextField.setText(name);
				try {
					created.save();
				}
				catch (WTException e) {
					throw new WTRuntimeException(e);
				}
				created.dispose();
			});
			return created.getTemplate();
		}
	}

	public static class Page {

		public static void main(String[] args) {
			try {
				run();
			}
			catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			System.exit(0);
		}

		private static void run() throws Exception {
			WfTemplateEditorApplet applet = new WfTemplateEditorApplet();
			Frame frame = new Frame("WfTemplateEditorApplet");
			AppletHost.open(frame, applet, 300, 200, Collections.emptyMap());
			applet.doAction("newWfProcessTemplate", "");
			ProcessNavigatorFrame created = navigator(null);
			String name = "Review " + System.nanoTime();
			EventQueue.invokeAndWait(() -> {
				created.nameTextField.setText(name);
				try {
					created.save();
				}
				catch (WTException e) {
					throw new WTRuntimeException(e);
				}
			});
			WfProcessTemplate template = created.getTemplate();
			try {
				ProcessInfo info = Server.getProcessInfo(template);
				System.out.println("info " + name.equals(info.getName()) + " " + info.getLocation());
				applet.doAction("viewWfProcessTemplate", new ReferenceFactory().getReferenceString(template));
				ProcessNavigatorFrame viewed = navigator(created);
				System.out.println("viewed " + name.equals(viewed.nameTextField.getText()) + " editable " + viewed.nameTextField.isEditable());
			}
			finally {
				for (QueryResult iterations = VersionControlHelper.service.allIterationsOf(template.getMaster()); iterations.hasMoreElements();)
					PersistenceHelper.manager.delete((Persistable) iterations.nextElement());
				PersistenceHelper.manager.delete(template.getMaster());
				System.out.println("deleted");
			}
		}

		private static ProcessNavigatorFrame navigator(Window other) throws Exception {
			for (int i = 0; i < 300; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof ProcessNavigatorFrame && w != other && w.isShowing())
						return (ProcessNavigatorFrame) w;
				Thread.sleep(100);
			}
			throw new AssertionError("no navigator");
		}
	}
}
