package wt.access;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs UpdateSecurityLabels as the README does, in its own JVM: without arguments it prints its
 * usage, and an input file that is no spreadsheet is refused before any call to the server.
 */
public class UpdateSecurityLabelsTest {

	@Test
	public void printsUsageWithoutArguments() throws Exception {
		String out = run();
		assertTrue(out, out.startsWith("0\nUsage:"));
	}

	@Test
	public void refusesAnInputFileThatIsNoSpreadsheet() throws Exception {
		String out = run("-inputFilePath=labels.csv", "-user=wcadmin", "-password=wcadmin");
		assertTrue(out, out.startsWith("1\nError: Invalid input file type: labels.csv"));
		assertTrue(out, out.contains("Usage:"));
	}

	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(UpdateSecurityLabels.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ChildJvm(null).client(cmd.toArray(new String[0]));
	}
}
