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

public class FindUserPanelTest {

	@Test
	public void showsLocalizedGroupLabel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("FindUserPanel test");
		try {
			FindUserPanel panel = AppletHost.show(frame, FindUserPanel::new, 500, 350);
			assertTrue(panel.isShowing());
			assertTrue(panel.userList.isShowing());
			assertEquals("Group:", panel.groupLabel.getText());
		}
		finally {
			frame.dispose();
		}
	}

	/**
	 * After wt.admin.Install wcadmin (server manager on port 5517), a signed-in client JVM finds wcadmin by user id:
	 * the organization service's principal enumeration travels to the client.
	 */
	@Test
	public void findsUserFromClient() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ChildJvm jvm = new ChildJvm("5517");
		jvm.onInstalledSite(jetty -> {
			String out = jvm.signedInClient(jetty, Search.class.getName(), "wcadmin");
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
			Frame frame = new Frame("FindUserPanel search");
			FindUserPanel panel = AppletHost.show(frame, FindUserPanel::new, 500, 350);
			while (panel.serviceChoice.getItemCount() == 0 || !panel.findButton.isEnabled())
				Thread.sleep(100L);
			panel.userIdTextField.setText(args[0]);
			Method find = FindUserPanel.class.getDeclaredMethod("findButton_ActionPerformed", ActionEvent.class);
			find.setAccessible(true);
			find.invoke(panel, (Object) null);
			for (int row = 0; row < panel.userList.getNumberOfRows(); row++)
				System.out.println("found " + panel.userList.getCellText(row, 1));
			System.exit(0);
		}
	}
}
