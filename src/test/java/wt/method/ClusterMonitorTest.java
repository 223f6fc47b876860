package wt.method;

import static org.junit.Assert.assertTrue;


import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs ClusterMonitor as the README does against a server manager on port 5440 and the web application in
 * Jetty: the method server refuses the call, the program signs in through the web application with the
 * user name and password typed on its standard input, and prints the method server of the cluster.
 */
public class ClusterMonitorTest {

	private static final String PORT = "5440";

	@Test
	public void signsInAndListsTheMethodServer() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			String text = jvm.signedInClient(jetty, ClusterMonitor.class.getName());
			assertTrue(text, text.contains("Realm: wt"));
			assertTrue(text, text.contains("Proxy[CacheServer"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
			}
		}
	}
}
