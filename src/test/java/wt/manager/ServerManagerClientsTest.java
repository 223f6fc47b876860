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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts a server manager on port 5300 once and runs the README's server manager client programs
 * against it as child JVMs.
 */
public class ServerManagerClientsTest {

	private static final String PORT = "5300";
	private static final File HOME = new File("target/wthome" + PORT);
	private static Process serverManager;

	@BeforeClass
	public static void startServerManager() throws Exception {
		new File(HOME, "logs").mkdirs();
		String methodServer = String.join(" ", java("-Dwt.manager.serviceName=MethodServer", "wt.method.MethodServerMain"));
		serverManager = new ProcessBuilder(java("-Dwt.manager.cmd.MethodServer=" + methodServer,
				"-Dwt.manager.serviceName=ServerManager", "wt.manager.ServerManagerMain"))
				.redirectErrorStream(true).redirectOutput(new File(HOME, "servermanager.out")).start();
		String out = "";
		long deadline = System.currentTimeMillis() + 60_000L;
		while (!out.startsWith("0\n") && System.currentTimeMillis() < deadline) {
			Thread.sleep(1000L);
			out = run("wt.manager.RemoteServerManager");
		}
		assertTrue("server manager did not answer:\n" + out, out.startsWith("0\n"));
	}

	@AfterClass
	public static void stopServerManager() throws Exception {
		try {
			assertEquals("0\nServer Manager stopped.", run("wt.manager.RemoteServerManager", "stop").trim());
		}
		finally {
			serverManager.destroy();
			if (!serverManager.waitFor(30, TimeUnit.SECONDS))
				serverManager.destroyForcibly();
		}
	}

	@Test
	public void remoteServerManagerPrintsInfoAndPings() throws Exception {
		String info = run("wt.manager.RemoteServerManager");
		assertTrue(info, info.startsWith("0\nstart date = "));
		assertTrue(info, info.contains("Number of servers launched       = "));
		String pings = run("wt.manager.RemoteServerManager", "3");
		assertTrue(pings, pings.startsWith("0\nPerforming 3 calls...\n"));
		assertTrue(pings, pings.trim().endsWith("calls/sec"));
	}

	@Test
	public void remoteMasterServerManagerPrintsInfoOfTheMaster() throws Exception {
		String info = run("wt.manager.RemoteMasterServerManager");
		assertTrue(info, info.startsWith("0\nstart date = "));
		assertTrue(info, info.contains("Number of getInfo calls          = "));
	}

	private static List<String> java(String... mainAndArgs) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dwt.home=" + HOME.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(HOME, "logs").getAbsolutePath(),
				"-Dlog4j.configuration=log4j.properties",
				"-Dwt.manager.port=" + PORT));
		cmd.addAll(Arrays.asList(mainAndArgs));
		return cmd;
	}

	/** Runs a client program to its end; returns its exit code, a newline, then its output. */
	private static String run(String... mainAndArgs) throws IOException, InterruptedException {
		File out = File.createTempFile("client", ".out", HOME);
		List<String> cmd = new ArrayList<>(java("-Dwt.manager.serviceName=client"));
		cmd.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return "timeout\n";
		}
		return p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
