package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.clients.AppletHost;

public class FindGroupPanelTest {

	@Test
	public void showsLocalizedSearchControls() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("FindGroupPanel test");
		try {
			FindGroupPanel panel = AppletHost.show(frame, FindGroupPanel::new, 400, 300);
			assertTrue(panel.isShowing());
			assertTrue(panel.groupList.isShowing());
			assertEquals("Group Name:", panel.groupNameLabel.getText());
			assertEquals("Find Group", panel.findGroupButton.getText());
		}
		finally {
			frame.dispose();
		}
	}
}
