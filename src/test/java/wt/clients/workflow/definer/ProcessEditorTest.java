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

import wt.clients.AppletHost;
import wt.util.WTContext;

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
}
