package wt.inf.team;

import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs RemoveAdHocRulesWithContainerKey as the README does against a server manager on port 5593 and the web
 * application in Jetty: it signs in with the user name and password typed on its standard input and the method server
 * moves the cabinets' ad hoc entries off the container key.
 */
public class RemoveAdHocRulesWithContainerKeyTest {

	@Test
	public void signsInAndRunsOnTheMethodServer() throws Exception {
		ChildJvm jvm = new ChildJvm("5593");
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			String text = jvm.signedInClient(jetty, RemoveAdHocRulesWithContainerKey.class.getName());
			assertTrue(text, text.contains("Successful!!!"));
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
