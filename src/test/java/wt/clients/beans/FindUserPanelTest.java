package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import org.junit.Test;

import wt.ChildJvm;

public class FindUserPanelTest {

	@Test
	public void showsLocalizedGroupLabel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("FindUserPanel test");
		FindUserPanel[] panel = new FindUserPanel[1];
		try {
			EventQueue.invokeAndWait(() -> {
				panel[0] = new FindUserPanel();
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
			FindUserPanel[] panel = new FindUserPanel[1];
			EventQueue.invokeAndWait(() -> {
				panel[0] = new FindUserPanel();
				frame.add(panel[0]);
				frame.setSize(500, 350);
				frame.setVisible(true);
			});
			while (!panel[0].findButton.isEnabled())
				Thread.sleep(100L);
			panel[0].userIdTextField.setText(args[0]);
			Method find = FindUserPanel.class.getDeclaredMethod("findButton_ActionPerformed", ActionEvent.class);
			find.setAccessible(true);
			find.invoke(panel[0], (Object) null);
			for (int row = 0; row < panel[0].userList.getNumberOfRows(); row++)
				System.out.println("found " + panel[0].userList.getCellText(row, 1));
			System.exit(0);
		}
	}
}
