package wt.load.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs UpdateEditDTDUtility in USER mode as a child JVM: the .dtd fragments of
 * codebase/registry/ixb/dtds/standard.dtd (but not the one starting with "main") make up the
 * global DTD at the given location.
 */
public class UpdateEditDTDUtilityTest {

	@Test
	public void userModeJoinsTheFragmentsIntoTheGlobalDtd() throws Exception {
		File home = Files.createTempDirectory("dtdhome").toFile();
		File fragments = new File(home, "codebase/registry/ixb/dtds/standard.dtd");
		fragments.mkdirs();
		Files.write(new File(fragments, "a.dtd").toPath(), Arrays.asList("<!ELEMENT A (#PCDATA)>"), StandardCharsets.UTF_8);
		Files.write(new File(fragments, "b.dtd").toPath(), Arrays.asList("<!ELEMENT B (#PCDATA)>"), StandardCharsets.UTF_8);
		Files.write(new File(fragments, "main.dtd").toPath(), Arrays.asList("<!ELEMENT M (#PCDATA)>"), StandardCharsets.UTF_8);
		File out = new File(home, "out");
		String run = new ChildJvm(null).run(UpdateEditDTDUtility.class.getName(), "USER", home.getPath(), "standard.dtd", out.getPath());
		assertTrue(run, run.startsWith("0\n") && run.contains("UPDATED THE GLOBAL DTD standard.dtd AT LOCATION: " + out.getPath()));
		assertEquals(new HashSet<>(Arrays.asList("<!ELEMENT A (#PCDATA)>", "<!ELEMENT B (#PCDATA)>")),
				new HashSet<>(Files.readAllLines(new File(out, "standard.dtd").toPath(), StandardCharsets.UTF_8)));
	}
}
