package wt.fv.uploadtocache;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs CCSRepair as a child JVM with two modes on one command line and an unknown argument: it
 * rejects the argument and prints its usage without calling the method server.
 */
public class CCSRepairTest {

	@Test
	public void unknownArgumentPrintsUsage() throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "wt.fv.uploadtocache.CCSRepair", "-viewOnly", "-all")
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		assertTrue(out, out.contains("Argument [-all] is not valid"));
		assertTrue(out, out.contains("java wt.fv.uploadtocache.CCSRepair [-viewOnly/-repairAll]"));
		assertTrue(out, !out.contains("Running in"));
	}
}
