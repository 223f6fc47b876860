package wt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs wt.manager.ServerLauncher: it starts the server manager of wt.manager.cmd.ServerManager (here
 * on port 5320, without a method server) as a child process and exits; the server manager then
 * answers RemoteServerManager until it is stopped.
 */
public class ServerLauncherTest {

	private static final String PORT = "5320";
	private static final File HOME = new File("target/wthome" + PORT);

	@Test
	public void launcherStartsTheServerManagerOnItsPort() throws Exception {
		new File(HOME, "logs").mkdirs();
		try {
			List<String> serverManager = java("-Dwt.manager.monitor.services=",
					"-Dwt.manager.serviceName=ServerManager", "wt.manager.ServerManagerMain");
			String launched = run("-Dwt.manager.cmd.ServerManager=" + String.join(" ", serverManager),
					"-Dwt.manager.serviceName=launcher", "wt.manager.ServerLauncher");
			assertTrue(launched, launched.startsWith("0\n"));
			String out = "";
			long deadline = System.currentTimeMillis() + 60_000L;
			while (!out.startsWith("0\n") && System.currentTimeMillis() < deadline) {
				Thread.sleep(1000L);
				out = run("-Dwt.manager.serviceName=client", "wt.manager.RemoteServerManager");
			}
			assertTrue("server manager did not answer:\n" + out, out.startsWith("0\nstart date = "));
			assertEquals("0\nServer Manager stopped.",
					run("-Dwt.manager.serviceName=client", "wt.manager.RemoteServerManager", "stop").trim());
		}
		finally {
			ProcessHandle.allProcesses()
					.filter(p -> p.info().commandLine().map(c -> c.contains("-Dwt.manager.port=" + PORT)).orElse(false))
					.forEach(ProcessHandle::destroy);
		}
	}

	private static List<String> java(String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dwt.home=" + HOME.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(HOME, "logs").getAbsolutePath(),
				"-Dlog4j.configuration=log4j.properties",
				"-Dwt.manager.port=" + PORT));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** Runs a program to its end; returns its exit code, a newline, then its output. */
	private static String run(String... args) throws IOException, InterruptedException {
		List<String> cmd = java(args);
		File out = File.createTempFile("launcher", ".out", HOME);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return "timeout\n";
		}
		return p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
