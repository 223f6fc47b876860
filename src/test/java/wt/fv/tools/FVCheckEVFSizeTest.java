package wt.fv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs FVCheckEVFSize as a child JVM with both a vault and a folder filter: it creates the output
 * file it is given, then refuses the two filters together before signing in.
 */
public class FVCheckEVFSizeTest {

	@Test
	public void vaultsAndFoldersTogetherAreRefused() throws Exception {
		File output = new File(Files.createTempDirectory("evf").toFile(), "report/out.txt");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "wt.fv.tools.FVCheckEVFSize", "-outputFile=" + output.getPath(),
				"-vaults=v1", "-folders=f1").redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 255, process.waitFor());
		assertTrue(out, out.contains("Created the output file [" + output.getPath() + "]"));
		assertTrue(out, out.contains("Canot specify \"-vaults\" and \"-folders\" at the same time."));
		assertTrue(output.isFile());
	}
}
