package wt.intersvrcom;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the test driver of SiteChecksumLevel as the README does, in its own JVM.
 */
public class SiteChecksumLevelTest {

	@Test
	public void driverCreatesALevel() throws Exception {
		File home = new File("target/wthome");
		new File(home, "logs").mkdirs();
		File out = File.createTempFile("checksum", ".out", home);
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dwt.home=" + home.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(home, "logs").getAbsolutePath(), "-Dlog4j.configuration=log4j.properties",
				"-Dwt.manager.serviceName=client", SiteChecksumLevel.class.getName()).redirectErrorStream(true)
						.redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertEquals(text, 0, p.exitValue());
		assertEquals(": 00000000", text.trim());
	}
}
