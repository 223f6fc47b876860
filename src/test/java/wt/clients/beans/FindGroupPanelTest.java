package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import wt.ChildJvm;
import wt.admin.AdminDomainRef;
import wt.clients.AppletHost;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTGroup;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;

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
	 * context lists the internal groups of its organization context, Administrators among them. Groups and organizations
	 * that in-process tests stored before any site, with no domain, are in the site's System domain for the search.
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

	public static class Search implements RemoteAccess {

		@SuppressWarnings("unchecked")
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
			Vector<WTGroup> domainless = (Vector<WTGroup>) RemoteMethodServer.getDefault().invoke("setDomains", Search.class.getName(), null,
					new Class[] { Vector.class }, new Object[] { null });
			try {
				Frame frame = new Frame("FindGroupPanel search");
				FindGroupPanel panel = AppletHost.show(frame, FindGroupPanel::new, 400, 300);
				while (panel.serviceChoice.getItemCount() == 0)
					Thread.sleep(100L);
				panel.setContainerRef(WTContainerHelper.service.getClassicRef());
				Method find = FindGroupPanel.class.getDeclaredMethod("populateGroupsAction");
				find.setAccessible(true);
				find.invoke(panel);
				for (int row = 0; row < panel.getGroupCount(); row++)
					System.out.println("found " + panel.getGroup(row).getName());
			}
			finally {
				RemoteMethodServer.getDefault().invoke("setDomains", Search.class.getName(), null, new Class[] { Vector.class }, new Object[] { domainless });
			}
			System.exit(0);
		}

		/**
		 * Without groups, gives the groups and organizations stored with no domain (in-process tests store them before any
		 * site has domains; an installed site's have one) the site's System domain and answers them; given those, leaves
		 * them with no domain again.
		 */
		public static Vector<WTGroup> setDomains(Vector<WTGroup> groups) throws Exception {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				AdminDomainRef domain = null;
				if (groups == null) {
					groups = new Vector<>();
					QuerySpec qs = new QuerySpec(WTGroup.class);
					qs.appendWhere(new SearchCondition(WTGroup.class, "domainRef.key.id", SearchCondition.EQUAL, 0L), new int[] { 0 });
					for (QueryResult found = PersistenceHelper.manager.find(qs); found.hasMoreElements();)
						groups.add((WTGroup) found.nextElement());
					domain = WTContainerHelper.service.getExchangeContainer().getSystemDomainReference();
				}
				Vector<WTGroup> changed = new Vector<>();
				for (WTGroup group : groups) {
					group = (WTGroup) PersistenceHelper.manager.refresh(group);
					group.setDomainRef(domain);
					changed.add((WTGroup) PersistenceHelper.manager.modify(group));
				}
				return changed;
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}
}
