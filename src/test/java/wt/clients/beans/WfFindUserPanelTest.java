package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import org.junit.Test;

import wt.ChildJvm;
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

	/**
	 * After wt.admin.Install wcadmin (server manager on port 5533), a signed-in client's panel with no work item, so
	 * with no pool to narrow the search, finds wcadmin in the directory by a user id pattern.
	 */
	@Test
	public void findsUserWithoutAWorkItem() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ChildJvm jvm = new ChildJvm("5533");
		jvm.onInstalledSite(jetty -> {
			String out = jvm.signedInClient(jetty, Search.class.getName(), "wcad*");
			assertTrue(out, out.endsWith("found wcadmin\n"));
		});
	}

	public static class Search {

		public static void main(String[] args) throws Exception {
			Thread watchdog = new Thread(() -> {
				try {
					Thread.sleep(90_000L);
				}
				catch (InterruptedException e) {
				}
				System.exit(2);
			});
			watchdog.setDaemon(true);
			watchdog.start();
			Frame frame = new Frame("WfFindUserPanel search");
			WfFindUserPanel panel = AppletHost.show(frame, WfFindUserPanel::new, 500, 350);
			while (panel.serviceChoice.getItemCount() == 0 || !panel.findButton.isEnabled())
				Thread.sleep(100L);
			panel.userIdTextField.setText(args[0]);
			Method find = WfFindUserPanel.class.getDeclaredMethod("findButton_ActionPerformed", ActionEvent.class);
			find.setAccessible(true);
			find.invoke(panel, (Object) null);
			for (int row = 0; row < panel.userList.getNumberOfRows(); row++)
				System.out.println("found " + panel.userList.getCellText(row, 1));
			System.exit(0);
		}
	}
}
