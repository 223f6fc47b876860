package wt.folder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs FixLastModified as the README does (ALL NOUPDATE DEBUG), after wt.admin.Install wcadmin, against a server
 * manager on port 5613 and the web application in Jetty: signed in as the site administrator, it runs the check on
 * the method server, whose report goes to the method server's log.
 */
public class FixLastModifiedMainTest {

	private static final String PORT = "5613";

	@Test
	public void administratorRunsTheReportOnTheMethodServer() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		new File(jvm.home(), "logs/MethodServer.log").delete();
		jvm.onInstalledSite(jetty -> {
			String text = jvm.signedInClient(jetty, FixLastModified.class.getName(), "ALL", "NOUPDATE", "DEBUG");
			assertFalse(text, text.contains("You must login as site administrator"));
			String log = new String(Files.readAllBytes(new File(jvm.home(), "logs/MethodServer.log").toPath()), StandardCharsets.UTF_8);
			assertTrue(text, log.contains("Report-only mode.  Found "));
		});
	}
}
