package wt.epm.workspaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.admin.InstallTest;

/**
 * Runs the EPMPDMStatusCache program as the README does, after wt.admin.Install wcadmin, against a server manager on
 * port 5531 and the web application in Jetty: signed in with the user and password typed on its standard input, it
 * asks the workspace manager of the method server for the user's workspaces and reports the one it is given as not
 * found.
 */
public class EPMPDMStatusCacheTest {

	private static final String PORT = "5531";

	@Test
	public void reportsUnknownWorkspace() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		Set<Long> before = InstallTest.exchanges(null);
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			assertEquals("0\nwcadmin is a member of Administrators\n", jvm.install());
			String text = jvm.signedInClient(jetty, EPMPDMStatusCache.class.getName(), "NoSuchWorkspace");
			assertTrue(text, text.contains("Workspace NoSuchWorkspace not found"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
				InstallTest.exchanges(before);
			}
		}
	}
}
