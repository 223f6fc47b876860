package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.admin.InstallTest;

/**
 * Runs WTPartHelper's main as the README does, after wt.admin.Install wcadmin, against a server manager on port 5611
 * and the web application in Jetty: it asks the method server for the parts named engine (none on the site Install
 * made), prints none and exits with 0.
 */
public class WTPartHelperMainTest {

	private static final String PORT = "5611";

	@Test
	public void findsNoEngineOnANewSite() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		Set<Long> before = InstallTest.exchanges(null);
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			assertEquals("0\nwcadmin is a member of Administrators\n", jvm.install());
			assertEquals("0\n", jvm.client("-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty), WTPartHelper.class.getName()));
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
