package wt.clients.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.clients.AppletHost;

public class ProjectAdminAppletTest {

	@Test
	public void appletOpensWithItsButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ProjectAdminApplet applet = new ProjectAdminApplet();
		Frame frame = new Frame("ProjectAdminApplet");
		try {
			AppletHost.open(frame, applet, 900, 500, Collections.emptyMap());
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.project.ProjectRB");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("78"), applet.newButton.getText());
				assertEquals(rb.getString("52"), applet.saveAsButton.getText());
				assertTrue(applet.newButton.isShowing());
			});
			AppletHost.dismissDialogs(frame);
		}
		finally {
			AppletHost.close(frame);
		}
	}
}
