package wt.clients.site;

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
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.clients.gui.MessageDialog;

public class SiteManagerTest {

	private static <T extends Window> T showing(Class<T> type, Window owner) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.getOwner() == owner && w.isShowing())
					return type.cast(w);
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	@Test
	public void siteListOpensAndCreateShowsSiteDialog() throws Exception {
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
		SiteManager applet = new SiteManager();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame("SiteManager");
		try {
			boolean[] initialized = new boolean[1];
			EventQueue.invokeLater(() -> {
				frame.add(applet);
				frame.setSize(900, 500);
				frame.setVisible(true);
				applet.init();
				applet.setVisible(true);
				applet.validate();
				initialized[0] = true;
			});
			for (int i = 0; i < 300 && !initialized[0]; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof MessageDialog && w.getOwner() == frame && w.isShowing())
						EventQueue.invokeAndWait(w::dispose);
				Thread.sleep(100);
			}
			assertTrue(initialized[0]);
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.site.SiteResource");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("61"), applet.label1.getText());
				assertEquals(rb.getString("5"), applet.createButton.getText());
				assertTrue(applet.createButton.isShowing());
			});
			EventQueue.invokeLater(() -> applet.createButton.dispatchEvent(
					new ActionEvent(applet.createButton, ActionEvent.ACTION_PERFORMED, "Create")));
			SiteCreate create = showing(SiteCreate.class, frame);
			assertEquals(rb.getString("25"), create.getTitle());
			EventQueue.invokeAndWait(() -> create.okButton.dispatchEvent(
					new ActionEvent(create.okButton, ActionEvent.ACTION_PERFORMED, "OK")));
			EventQueue.invokeAndWait(() -> assertEquals(rb.getString("30"), create.messageLabel.getText()));
			EventQueue.invokeAndWait(create::dispose);
		}
		finally {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}
}
