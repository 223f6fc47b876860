package wt.method;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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
			String codebase = ChildJvm.webAppUrl(jetty);
			File in = File.createTempFile("login", ".in", jvm.home());
			Files.write(in.toPath(), "wcadmin\nwcadmin\n".getBytes(StandardCharsets.UTF_8));
			File out = File.createTempFile("program", ".out", jvm.home());
			Process p = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", "-Dwt.server.codebase=" + codebase, ClusterMonitor.class.getName()))
					.redirectErrorStream(true).redirectInput(in).redirectOutput(out).start();
			assertTrue(p.waitFor(120, TimeUnit.SECONDS));
			String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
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
