package wt.clients.lifecycle.administrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.State;
import wt.util.WTContext;

public class LifeCycleAdminAppletTest {

	private static void dismissDialogs(Window owner) throws Exception {
		for (Window w : Window.getWindows())
			if (w != owner && w.getOwner() == owner && w.isShowing())
				EventQueue.invokeAndWait(w::dispose);
	}

	@Test
	public void appletOpensWithItsButtons() throws Exception {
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
		LifeCycleAdminApplet applet = new LifeCycleAdminApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame("LifeCycleAdminApplet");
		try {
			boolean[] initialized = new boolean[1];
			EventQueue.invokeLater(() -> {
				frame.add(applet);
				frame.setSize(900, 500);
				frame.setVisible(true);
				applet.init();
				applet.validate();
				initialized[0] = true;
			});
			for (int i = 0; i < 300 && !initialized[0]; i++) {
				dismissDialogs(frame);
				Thread.sleep(100);
			}
			assertTrue(initialized[0]);
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.lifecycle.administrator.LifeCycleAdminRB");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("35"), applet.newButton.getText());
				assertEquals(rb.getString("47"), applet.exportButton.getText());
				assertTrue(applet.newButton.isShowing());
			});
			dismissDialogs(frame);
		}
		finally {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void definitionFrameAddsAndReordersPhases() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CLifeCycleTemplate template = new CLifeCycleTemplate(LifeCycleTemplate.newLifeCycleTemplate());
		LifeCycleDefinitionFrame frame = new LifeCycleDefinitionFrame();
		try {
			LifeCycleDefinitionPanel panel = frame.getLifeCycleDefinitionPanel();
			State[] states = State.getStateSet();
			EventQueue.invokeAndWait(() -> {
				try {
					frame.setVisible(true);
					frame.setCLifeCycleTemplate(template);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
				for (int i = 0; i < 2; i++) {
					panel.stateChoice.select(i);
					panel.addPhaseButton.dispatchEvent(new ActionEvent(panel.addPhaseButton, ActionEvent.ACTION_PERFORMED, "add"));
				}
			});
			CPhaseTemplateList list = template.getCPhaseTemplateList();
			assertEquals(2, list.size());
			assertSame(states[1], ((CPhaseTemplate) list.elementAt(1)).getPhaseTemplate().getPhaseState());
			Phase second = (Phase) panel.lifeCycleFlow.flowEditor.phaseVector.elementAt(1);
			assertEquals(states[1].getDisplay(WTContext.getContext().getLocale()), second.getState());
			EventQueue.invokeAndWait(() -> second.dispatchEvent(new MouseEvent(second, MouseEvent.MOUSE_RELEASED, 0, 0,
					-second.getX() + 5, 5, 1, false)));
			assertSame(states[1], ((CPhaseTemplate) list.elementAt(0)).getPhaseTemplate().getPhaseState());
			assertSame(second, panel.lifeCycleFlow.getSelectedItem());
		}
		finally {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}
}
