package wt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs wt.manager.ServerLauncher: it starts the server manager of wt.manager.cmd.ServerManager (here
 * on port 5320, without a method server) as a child process and exits; the server manager then
 * answers RemoteServerManager until it is stopped.
 */
public class ServerLauncherTest {

	private static final String PORT = "5320";
	private static final ChildJvm JVM = new ChildJvm(PORT);

	@Test
	public void launcherStartsTheServerManagerOnItsPort() throws Exception {
		try {
			List<String> serverManager = JVM.java("-Dwt.manager.monitor.services=",
					"-Dwt.manager.serviceName=ServerManager", "wt.manager.ServerManagerMain");
			String launched = JVM.run("-Dwt.manager.cmd.ServerManager=" + String.join(" ", serverManager),
					"-Dwt.manager.serviceName=launcher", "wt.manager.ServerLauncher");
			assertTrue(launched, launched.startsWith("0\n"));
			String out = "";
			long deadline = System.currentTimeMillis() + 60_000L;
			while (!out.startsWith("0\n") && System.currentTimeMillis() < deadline) {
				Thread.sleep(1000L);
				out = JVM.client("wt.manager.RemoteServerManager");
			}
			assertTrue("server manager did not answer:\n" + out, out.startsWith("0\nstart date = "));
			assertEquals("0\nServer Manager stopped.",
					JVM.client("wt.manager.RemoteServerManager", "stop").trim());
		}
		finally {
			ProcessHandle.allProcesses()
					.filter(p -> p.info().commandLine().map(c -> c.contains("-Dwt.manager.port=" + PORT)).orElse(false))
					.forEach(ProcessHandle::destroy);
		}
	}

	@Test
	public void sharedCaptureFileKeepsTheOutputOfThePipeThatEndsLast() throws Exception {
		File log = File.createTempFile("launch", ".log");
		log.deleteOnExit();
		ServerLauncher.launchCmd("sh -c \"echo out; exec >&-; sleep 1; echo err >&2\"", "shared", log.getPath(),
				log.getPath(), 0, false).waitFor();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("shared-")) {
				t.join();
			}
		}
		assertEquals(List.of("out", "err"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void captureFileKeepsALastLineWithoutLineBreak() throws Exception {
		File log = File.createTempFile("launch", ".log");
		log.deleteOnExit();
		ServerLauncher.launchCmd("sh -c \"echo out; printf last\"", "unended", log.getPath(), null, 0, false).waitFor();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("unended-")) {
				t.join();
			}
		}
		assertEquals(List.of("out", "last"), Files.readAllLines(log.toPath()));
	}
}
