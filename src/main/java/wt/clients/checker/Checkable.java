package wt.clients.checker;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import wt.util.WTProperties;

public abstract class Checkable {

	protected static final String RESOURCE = "wt.clients.checker.checkerResource";

	protected Applet applet;
	protected Properties properties = new Properties();
	protected Locale locale = Locale.getDefault();
	protected ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, locale);

	private boolean verbose;

	protected Checkable() {
		applet = new Applet();
		applet.setStub(new ServerStub());
	}

	public abstract void configureClient(boolean exampleCodebase);

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	protected void logMessage(String message) {
		System.out.println(getClass().getName() + ": " + message);
	}

	protected void logException(Throwable t) {
		t.printStackTrace(System.out);
	}

	private class ServerStub implements AppletStub {

		public boolean isActive() {
			return true;
		}

		public URL getDocumentBase() {
			return getCodeBase();
		}

		public URL getCodeBase() {
			try {
				return WTProperties.getServerCodebase();
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public String getParameter(String name) {
			return properties.getProperty(name);
		}

		public AppletContext getAppletContext() {
			return null;
		}

		public void appletResize(int width, int height) {
		}
	}
}
