package wt.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs WindchillLoader -Info, which lists the installed applications that have load sets
 * (installed.properties and wt/load/LoaderConfiguration.properties) and exits with status 1.
 */
public class WindchillLoaderTest {

	@Test
	public void infoListsInstalledApplications() throws Exception {
		File out = File.createTempFile("loader", ".out");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dlog4j.configuration=log4j.properties", WindchillLoader.class.getName(), "-Info")
				.redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertEquals(output, 1, p.exitValue());
		assertTrue(output, output.contains("The following applications are available for loading:"));
		assertTrue(output, output.contains("Windchill.Foundation"));
	}
}
