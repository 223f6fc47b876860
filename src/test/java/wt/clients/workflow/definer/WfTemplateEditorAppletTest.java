package wt.clients.workflow.definer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Collections;

import org.junit.Test;

import wt.ChildJvm;
import wt.clients.AppletHost;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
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
