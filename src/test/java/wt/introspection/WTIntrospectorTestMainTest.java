package wt.introspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WTIntrospectorTestMainTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void mainWritesTheReportOfAClass() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dwt.temp=" + temp.getRoot().getAbsolutePath(),
				"-Dwt.logs.dir=" + temp.getRoot().getAbsolutePath(),
				"-Dlog4j.configuration=log4j.properties",
				"wt.introspection.WTIntrospectorTest", "wt.lifecycle.LifeCycleTemplate")
				.redirectErrorStream(true).redirectOutput(temp.newFile("out")).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String report = new String(Files.readAllBytes(new File(temp.getRoot(), "lifecycle.LifeCycleTemplate.out").toPath()), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("getClassname()                  : wt.lifecycle.LifeCycleTemplate"));
		assertTrue(report, report.contains("getParentClassInfo()            : ClassInfo wt.fc.WTObject"));
		assertTrue(report, report.contains("isPersistable()                 : true"));
	}
}
