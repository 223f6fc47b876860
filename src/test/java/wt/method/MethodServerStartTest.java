package wt.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.ChildJvm;

/**
 * Starts the server manager as the README does, lets it launch a method server, checks that the
 * method server started every service of wt.services.properties, and reaches it through
 * {@link RemoteMethodServer}.
 */
public class MethodServerStartTest {

	private static final ChildJvm JVM = new ChildJvm(null);
	private static Process serverManager;

	@BeforeClass
	public static void startServerManager() throws Exception {
		for (File log : new File(JVM.home(), "logs").listFiles())
			log.delete();
		serverManager = JVM.start("servermanager.out", "-Dwt.manager.serviceName=ServerManager", "wt.manager.ServerManagerMain");
	}

	@AfterClass
	public static void stopServerManager() throws Exception {
		try {
			JVM.client("wt.manager.RemoteServerManager", "stop");
		}
		finally {
			ChildJvm.stop(serverManager);
		}
	}

	@Test
	public void methodServerAnswersPingAndStops() throws Exception {
		String out = "";
		long deadline = System.currentTimeMillis() + 240_000L;
		while (System.currentTimeMillis() < deadline) {
			out = JVM.client("wt.method.RemoteMethodServer");
			if (out.startsWith("0\n"))
				break;
			Thread.sleep(3000L);
		}
		assertTrue("RemoteMethodServer did not reach the method server:\n" + out, out.startsWith("0\n"));
		assertTrue(out, out.contains("Start date"));
		assertTrue(out, out.contains("Active method contexts"));

		String log = new String(Files.readAllBytes(new File(JVM.home(), "logs/MethodServer.log").toPath()), StandardCharsets.UTF_8);
		Properties services = new Properties();
		try (InputStream in = MethodServerStartTest.class.getResourceAsStream("/wt.services.properties")) {
			services.load(in);
		}
		for (String entry : services.stringPropertyNames()) {
			String implementation = services.getProperty(entry).split("/")[1].trim();
			assertTrue(implementation + " did not start", log.contains("Started service \"" + implementation + "\""));
		}

		String stopped = JVM.client("wt.method.RemoteMethodServer", "stop");
		assertEquals("0\nAll MethodServer servers stopped.", stopped.trim());
	}
}
