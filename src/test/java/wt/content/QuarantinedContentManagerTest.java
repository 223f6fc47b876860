package wt.content;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs QuarantinedContentManager -reportAllQuarantined as the README does, in its own JVM against a server manager:
 * it signs in through the web application and writes the report of the quarantined content to the file it is given.
 */
public class QuarantinedContentManagerTest {

	@Test
	public void reportsTheQuarantinedContentToAFile() throws Exception {
		ChildJvm jvm = new ChildJvm("5575");
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			File report = new File(jvm.home(), "quarantined.txt");
			report.delete();
			String out = jvm.signedInClient(jetty, QuarantinedContentManager.class.getName(), "-reportAllQuarantined", report.getPath());
			assertTrue(out, report.isFile());
			String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.startsWith("Total number of quarantined contents in the system [0]"));
			assertTrue(text, text.contains("Execution Complete."));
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
