package wt.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs RefreshAclEntrySets as the README does, in its own JVM: without arguments it prints its
 * usage, and a class that is no access control list is refused before any call to the server.
 */
public class RefreshAclEntrySetsTest {

	@Test
	public void printsUsageWithoutArguments() throws Exception {
		String out = run();
		assertTrue(out, out.startsWith("0\nUsage:"));
	}

	@Test
	public void refusesAClassThatHoldsNoAcl() throws Exception {
		String out = run("-className=java.lang.String");
		assertTrue(out, out.startsWith("1\nProblem with command line argument: -className=java.lang.String"));
		assertTrue(out, out.contains("Usage:"));
	}

	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(RefreshAclEntrySets.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ChildJvm(null).client(cmd.toArray(new String[0]));
	}
}
