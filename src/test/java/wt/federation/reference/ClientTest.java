package wt.federation.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs Client as the README does, in its own JVM, answering its menu on standard input.
 */
public class ClientTest {

	private static Process start(File out) throws Exception {
		File home = new File("target/wthome");
		new File(home, "logs").mkdirs();
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dwt.home=" + home.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(home, "logs").getAbsolutePath(), "-Dlog4j.configuration=log4j.properties",
				"-Dwt.manager.serviceName=client", Client.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
	}

	@Test
	public void asksAgainForAChoiceOutsideTheMenuAndExits() throws Exception {
		File out = File.createTempFile("client", ".out", new File("target"));
		Process p = start(out);
		try (OutputStream in = p.getOutputStream()) {
			in.write("11\n9\n3\n2\n10\n".getBytes(StandardCharsets.UTF_8));
		}
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertEquals(text, 0, p.exitValue());
		assertEquals(text, 2, text.split("Please choose a number from the options listed", -1).length - 1);
		assertTrue(text, text.contains("2. XML"));
	}
}
