package wt.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server manager as the README does, lets it launch a method server, checks that the
 * method server started every service of wt.services.properties, and reaches it through
 * {@link RemoteMethodServer}.
 */
public class MethodServerStartTest {

	private static final File HOME = new File("target/wthome");
	private static Process serverManager;

	@BeforeClass
	public static void startServerManager() throws IOException {
		File logs = new File(HOME, "logs");
		logs.mkdirs();
		for (File log : logs.listFiles())
			log.delete();
		serverManager = new ProcessBuilder(java("-Dwt.manager.serviceName=ServerManager", "wt.manager.ServerManagerMain"))
				.redirectErrorStream(true).redirectOutput(new File(HOME, "servermanager.out")).start();
	}

	@AfterClass
	public static void stopServerManager() throws Exception {
		try {
			run("-Dwt.manager.serviceName=client", "wt.manager.RemoteServerManager", "stop");
		}
		finally {
			serverManager.destroy();
			if (!serverManager.waitFor(30, TimeUnit.SECONDS))
				serverManager.destroyForcibly();
		}
	}

	@Test
	public void methodServerAnswersPingAndStops() throws Exception {
		String out = "";
		long deadline = System.currentTimeMillis() + 240_000L;
		while (System.currentTimeMillis() < deadline) {
			out = run("-Dwt.manager.serviceName=client", "wt.method.RemoteMethodServer");
			if (out.startsWith("0\n"))
				break;
			Thread.sleep(3000L);
		}
		assertTrue("RemoteMethodServer did not reach the method server:\n" + out, out.startsWith("0\n"));
		assertTrue(out, out.contains("Start date"));
		assertTrue(out, out.contains("Active method contexts"));

		String log = new String(Files.readAllBytes(new File(HOME, "logs/MethodServer.log").toPath()), StandardCharsets.UTF_8);
		Properties services = new Properties();
		try (InputStream in = MethodServerStartTest.class.getResourceAsStream("/wt.services.properties")) {
			services.load(in);
		}
		for (String entry : services.stringPropertyNames()) {
			String implementation = services.getProperty(entry).split("/")[1].trim();
			assertTrue(implementation + " did not start", log.contains("Started service \"" + implementation + "\""));
		}

		String stopped = run("-Dwt.manager.serviceName=client", "wt.method.RemoteMethodServer", "stop");
		assertEquals("0\nAll MethodServer servers stopped.", stopped.trim());
	}

	private static List<String> java(String... mainAndArgs) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dwt.home=" + HOME.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(HOME, "logs").getAbsolutePath(),
				"-Dlog4j.configuration=log4j.properties"));
		cmd.addAll(Arrays.asList(mainAndArgs));
		return cmd;
	}

	/** Runs a client program to its end; returns its exit code, a newline, then its output. */
	private static String run(String... mainAndArgs) throws Exception {
		File out = File.createTempFile("client", ".out", HOME);
		Process p = new ProcessBuilder(java(mainAndArgs)).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return "timeout\n";
		}
		return p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
