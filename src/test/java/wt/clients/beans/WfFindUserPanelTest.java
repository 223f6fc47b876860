package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.clients.AppletHost;

public class WfFindUserPanelTest {

	@Test
	public void showsLocalizedGroupLabel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("WfFindUserPanel test");
		try {
			WfFindUserPanel panel = AppletHost.show(frame, WfFindUserPanel::new, 500, 350);
			assertTrue(panel.isShowing());
			assertTrue(panel.userList.isShowing());
			assertEquals("Group:", panel.groupLabel.getText());
		}
		finally {
			frame.dispose();
		}
	}
}
