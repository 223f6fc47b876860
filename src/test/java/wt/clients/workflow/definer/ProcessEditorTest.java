package wt.clients.workflow.definer;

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
}
