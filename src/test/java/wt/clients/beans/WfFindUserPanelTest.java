package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class WfFindUserPanelTest {

	@Test
	public void showsLocalizedGroupLabel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("WfFindUserPanel test");
		WfFindUserPanel[] panel = new WfFindUserPanel[1];
		try {
			EventQueue.invokeAndWait(() -> {
				panel[0] = new WfFindUserPanel();
				frame.add(panel[0]);
				frame.setSize(500, 350);
				frame.setVisible(true);
			});
			assertTrue(panel[0].isShowing());
			assertTrue(panel[0].userList.isShowing());
			assertEquals("Group:", panel[0].groupLabel.getText());
		}
		finally {
			frame.dispose();
		}
	}
}
