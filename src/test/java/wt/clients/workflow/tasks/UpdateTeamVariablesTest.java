package wt.clients.workflow.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.junit.Test;

public class UpdateTeamVariablesTest {

	private static int dismissDialogs(Window owner) throws Exception {
		int n = 0;
		for (Window w : Window.getWindows())
			if (w != owner && w.getOwner() == owner && w.isShowing()) {
				EventQueue.invokeAndWait(w::dispose);
				n++;
			}
		return n;
	}

	@Test
	public void appletWithoutWorkItemReportsItAndShowsButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		URL base = new URL("http://localhost/wt/");
		AppletContext context = new AppletContext() {
			public AudioClip getAudioClip(URL url) { return null; }
			public Image getImage(URL url) { return null; }
			public Applet getApplet(String name) { return null; }
			public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
			public void showDocument(URL url) { }
			public void showDocument(URL url, String target) { }
			public void showStatus(String status) { }
			public void setStream(String key, InputStream stream) { }
			public InputStream getStream(String key) { return null; }
			public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
		};
		UpdateTeamVariables applet = new UpdateTeamVariables();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame("UpdateTeamVariables");
		try {
			boolean[] initialized = new boolean[1];
			EventQueue.invokeLater(() -> {
				frame.add(applet);
				frame.setSize(500, 500);
				frame.setVisible(true);
				applet.init();
				applet.validate();
				initialized[0] = true;
			});
			int dialogs = 0;
			for (int i = 0; i < 300 && !initialized[0]; i++) {
				dialogs += dismissDialogs(frame);
				Thread.sleep(100);
			}
			assertTrue(initialized[0]);
			assertTrue(dialogs > 0);
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("20"), applet.updateTeamVarLabel.getText());
				assertEquals(rb.getString("4"), applet.saveButton.getLabel());
				assertTrue(applet.saveButton.isShowing());
			});
		}
		finally {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}
}
