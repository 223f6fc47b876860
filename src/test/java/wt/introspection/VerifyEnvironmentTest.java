package wt.introspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifyEnvironmentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void mainVerifiesAClassAndItsRootParent() throws Exception {
		File out = temp.newFile("out");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dwt.logs.dir=" + temp.getRoot().getAbsolutePath(),
				"-Dlog4j.configuration=log4j.properties",
				"wt.introspection.VerifyEnvironment", "wt.lifecycle.LifeCycleTemplate")
				.redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String report = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertEquals(report, 0, p.exitValue());
		assertTrue(report, report.contains("  Verifying wt.lifecycle.LifeCycleTemplate\n"));
		assertTrue(report, report.contains("  Verifying wt.fc.WTObject\n"));
		assertTrue(report, report.contains("Execution Time = "));
		assertFalse(report, report.contains("VerifyEnvironment exception"));
	}
}
