package wt.clients.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class SchedPanelTest {

	@Test
	public void showsLocalizedButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("SchedPanel test");
		SchedPanel[] panel = new SchedPanel[1];
		try {
			EventQueue.invokeAndWait(() -> {
				panel[0] = new SchedPanel();
				frame.add(panel[0]);
				frame.setSize(940, 280);
				frame.setVisible(true);
			});
			assertTrue(panel[0].isShowing());
			assertTrue(panel[0].schedList.isShowing());
			assertEquals("Create", panel[0].createButt.getText());
			assertEquals("Log", panel[0].logButt.getText());
			assertEquals("Refresh", panel[0].refreshButt.getText());
		}
		finally {
			frame.dispose();
		}
	}
}
