package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;

import org.junit.Test;

import wt.ChildJvm;
import wt.clients.AppletHost;
import wt.inf.container.WTContainerHelper;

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

	/**
	 * After wt.admin.Install wcadmin (server manager on port 5519), a signed-in client JVM's Find Group in the PDM (Classic)
	 * context lists the internal groups of its organization context, Administrators among them.
	 */
	@Test
	public void findsGroupsInTheClassicContext() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ChildJvm jvm = new ChildJvm("5519");
		jvm.onInstalledSite(jetty -> {
			String out = jvm.signedInClient(jetty, Search.class.getName());
			assertTrue(out, out.contains("found Administrators\n"));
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
			Frame frame = new Frame("FindGroupPanel search");
			FindGroupPanel panel = AppletHost.show(frame, FindGroupPanel::new, 400, 300);
			panel.setContainerRef(WTContainerHelper.service.getClassicRef());
			Method find = FindGroupPanel.class.getDeclaredMethod("populateGroupsAction");
			find.setAccessible(true);
			find.invoke(panel);
			for (int row = 0; row < panel.getGroupCount(); row++)
				System.out.println("found " + panel.getGroup(row).getName());
			System.exit(0);
		}
	}
}
