package wt.clients.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class WfPrincipalSelectionBrowserTest {

	@Test
	public void showsPopulatedRoles() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("WfPrincipalSelectionBrowser test");
		WfPrincipalSelectionBrowser[] browser = new WfPrincipalSelectionBrowser[1];
		String[] roles = {"all", "create"};
		try {
			EventQueue.invokeAndWait(() -> {
				browser[0] = new WfPrincipalSelectionBrowser();
				browser[0].populateRoles(roles);
				frame.add(browser[0]);
				frame.setSize(750, 300);
				frame.setVisible(true);
			});
			assertTrue(browser[0].isShowing());
			assertArrayEquals(roles, browser[0].roleList.getItems());
		}
		finally {
			frame.dispose();
		}
	}
}
