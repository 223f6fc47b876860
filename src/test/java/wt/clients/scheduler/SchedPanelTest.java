package wt.clients.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.clients.AppletHost;

public class SchedPanelTest {

	@Test
	public void showsLocalizedButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("SchedPanel test");
		try {
			SchedPanel panel = AppletHost.show(frame, SchedPanel::new, 940, 280);
			assertTrue(panel.isShowing());
			assertTrue(panel.schedList.isShowing());
			assertEquals("Create", panel.createButt.getText());
			assertEquals("Log", panel.logButt.getText());
			assertEquals("Refresh", panel.refreshButt.getText());
		}
		finally {
			frame.dispose();
		}
	}
}
