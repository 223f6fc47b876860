package wt.dataops.replication;

import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.admin.InstallTest;

/**
 * Starts the web application and a server manager on port 5521, installs the site container with wt.admin.Install,
 * then runs ReplicaLoader -listContainers as a client: it signs in through the web application (user and password on
 * standard input) and prints the path of the site's Exchange container, the root path.
 */
public class ReplicaLoaderTest {

	@Test
	public void listsTheSiteContainer() throws Exception {
		ChildJvm jvm = new ChildJvm("5521");
		Set<Long> before = InstallTest.exchanges(null);
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			jvm.install();
			String text = jvm.signedInClient(jetty, ReplicaLoader.class.getName(), "-listContainers");
			assertTrue(text, Pattern.compile("(?m)Password: /$").matcher(text).find());
			assertTrue(text, !text.contains("Could not print"));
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
