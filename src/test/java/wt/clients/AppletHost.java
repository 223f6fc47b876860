package wt.clients;

import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The browser's part for window tests: a frame that holds an applet with a stub and context, and the disposal of the
 * dialogs a window opens while it starts.
 */
public final class AppletHost {

	private AppletHost() {
	}

	/** Disposes the showing windows that owner owns and returns how many there were. */
	public static int dismissDialogs(Window owner) throws Exception {
		int n = 0;
		for (Window w : Window.getWindows())
			if (w != owner && w.getOwner() == owner && w.isShowing()) {
				EventQueue.invokeAndWait(w::dispose);
				n++;
			}
		return n;
	}

	/**
	 * Shows the applet in the frame and runs its init on the event thread with the given parameters, disposing the
	 * dialogs it opens meanwhile; fails unless init ends within 30 s. Returns how many dialogs were disposed.
	 */
	public static int open(Frame frame, Applet applet, int width, int height, Map<String, String> parameters) throws Exception {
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
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int w, int h) { }
		});
		boolean[] initialized = new boolean[1];
		EventQueue.invokeLater(() -> {
			frame.add(applet);
			frame.setSize(width, height);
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
		return dialogs;
	}

	/** Makes a component on the event thread, shows it in the frame at that size and answers it. */
	public static <T extends Component> T show(Frame frame, Callable<T> make, int width, int height) throws Exception {
		List<T> made = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			try {
				made.add(make.call());
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
			frame.add(made.get(0));
			frame.setSize(width, height);
			frame.setVisible(true);
		});
		return made.get(0);
	}

	/** Disposes the window on the event thread. */
	public static void close(Window window) throws Exception {
		EventQueue.invokeAndWait(window::dispose);
	}
}
