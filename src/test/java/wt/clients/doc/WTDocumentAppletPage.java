package wt.clients.doc;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The browser page that holds WTDocumentApplet, for its test: the page's form (the name=value arguments, parameters
 * of the applet where the name starts with "applet.") and the script functions the applet calls, reached as the
 * applet's context (a page without form fields is no context, as AppletFrame gives none); main shows the applet, runs init and start, and prints the form data the applet read.
 * With the property "answer", the first question the applet's page asks is printed and given that answer (a
 * JOptionPane value, 1 for No).
 */
public class WTDocumentAppletPage extends JSObject implements AppletContext {

	private final List<String[]> form = new ArrayList<>();

	public Object call(String function, Object... args) {
		switch (function) {
		case "getFormElementsLength":
			return Double.valueOf(form.size());
		case "getFormElementName":
			return form.get(Integer.parseInt(args[0].toString()))[0];
		case "getFormElementValue":
			return form.get(Integer.parseInt(args[0].toString()))[1];
		case "submitForm":
		case "changeLocation":
			System.out.println(function + " " + args[0]);
			return null;
		default:
			throw new JSException("the page has no function " + function);
		}
	}

	public Object eval(String s) { throw new JSException("the page runs no scripts"); }
	public Object getMember(String name) { throw new JSException("the page has no member " + name); }
	public void setMember(String name, Object value) { throw new JSException("the page has no member " + name); }
	public void removeMember(String name) { throw new JSException("the page has no member " + name); }
	public Object getSlot(int index) { throw new JSException("the page has no slots"); }
	public void setSlot(int index, Object value) { throw new JSException("the page has no slots"); }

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

	public static void main(String[] args) throws Exception {
		WTDocumentAppletPage page = new WTDocumentAppletPage();
		Map<String, String> parameters = new HashMap<>();
		for (String arg : args) {
			String name = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(arg.indexOf('=') + 1);
			if (name.startsWith("applet."))
				parameters.put(name.substring("applet.".length()), value);
			else
				page.form.add(new String[] { name, value });
		}
		WTDocumentApplet applet = new WTDocumentApplet();
		URL base = new URL("http://localhost/wt/");
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return page.form.isEmpty() ? null : page; }
			public void appletResize(int w, int h) { }
		});
		if (System.getProperty("answer") != null)
			new Thread(() -> answer(Integer.valueOf(System.getProperty("answer")))).start();
		Frame frame = new Frame("WTDocumentApplet");
		EventQueue.invokeAndWait(() -> {
			frame.add(applet);
			frame.setSize(600, 400);
			frame.setVisible(true);
			applet.init();
			applet.start();
			System.out.println("showing " + applet.isShowing() + " form " + applet.getDocAttributes());
		});
		System.exit(0);
	}

	private static void answer(Integer value) {
		for (;;) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					System.out.println("asked " + pane.getMessage());
					EventQueue.invokeLater(() -> pane.setValue(value));
					return;
				}
			try {
				Thread.sleep(200L);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}
}
