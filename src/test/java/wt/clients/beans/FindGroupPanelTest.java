package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class FindGroupPanelTest {

	@Test
	public void showsLocalizedSearchControls() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("FindGroupPanel test");
		FindGroupPanel[] panel = new FindGroupPanel[1];
		try {
			EventQueue.invokeAndWait(() -> {
				panel[0] = new FindGroupPanel();
				frame.add(panel[0]);
				frame.setSize(400, 300);
				frame.setVisible(true);
			});
			assertTrue(panel[0].isShowing());
			assertTrue(panel[0].groupList.isShowing());
			assertEquals("Group Name:", panel[0].groupNameLabel.getText());
			assertEquals("Find Group", panel[0].findGroupButton.getText());
		}
		finally {
			frame.dispose();
		}
	}
}
