package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.clients.AppletHost;

public class FindOrgPanelTest {

	@Test
	public void showsLocalizedSearchControls() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("FindOrgPanel test");
		try {
			FindOrgPanel panel = AppletHost.show(frame, FindOrgPanel::new, 400, 300);
			assertTrue(panel.isShowing());
			assertTrue(panel.orgList.isShowing());
			assertEquals("Organization Name:", panel.orgNameLabel.getText());
			assertEquals("Find Organization", panel.findOrgButton.getText());
			assertEquals(0, panel.orgList.getNumberOfRows());
		}
		finally {
			frame.dispose();
		}
	}
}
