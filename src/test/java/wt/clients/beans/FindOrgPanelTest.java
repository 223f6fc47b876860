package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class FindOrgPanelTest {

	@Test
	public void showsLocalizedSearchControls() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("FindOrgPanel test");
		FindOrgPanel[] panel = new FindOrgPanel[1];
		try {
			EventQueue.invokeAndWait(() -> {
				panel[0] = new FindOrgPanel();
				frame.add(panel[0]);
				frame.setSize(400, 300);
				frame.setVisible(true);
			});
			assertTrue(panel[0].isShowing());
			assertTrue(panel[0].orgList.isShowing());
			assertEquals("Organization Name:", panel[0].orgNameLabel.getText());
			assertEquals("Find Organization", panel[0].findOrgButton.getText());
			assertEquals(0, panel[0].orgList.getNumberOfRows());
		}
		finally {
			frame.dispose();
		}
	}
}
