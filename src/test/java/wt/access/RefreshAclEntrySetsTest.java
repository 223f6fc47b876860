package wt.access;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs RefreshAclEntrySets as the README does, in its own JVM: without arguments it prints its
 * usage, and a class that is no access control list is refused before any call to the server; after
 * wt.admin.Install, a test run signs in through the web application and checks every list to its end.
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

	@Test
	public void checksEveryAccessControlList() throws Exception {
		ChildJvm jvm = new ChildJvm("5410");
		jvm.onInstalledSite(jetty -> {
			String codebase = "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty);
			String out = jvm.client(codebase, RefreshAclEntrySets.class.getName(), "-user=wcadmin", "-password=wcadmin",
					"-className=" + AccessControlList.class.getName(), "-test=true");
			assertTrue(out, out.startsWith("0\n" + RefreshAclEntrySets.class.getName() + ": \n"));
			assertTrue(out, out.matches("(?s).*\n(\\d+) of \\1 objects checked, 0 objects need refreshing.*"));
		});
	}

	@Test
	public void reportsAServerThatCannotBeReached() throws Exception {
		String out = new ChildJvm("5411").client("-Dwt.server.codebase=http://localhost:1/wt/", RefreshAclEntrySets.class.getName(),
				"-user=wcadmin", "-password=wcadmin", "-className=" + AccessControlList.class.getName());
		assertTrue(out, out.startsWith("1\nError: "));
	}

	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(RefreshAclEntrySets.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ChildJvm(null).client(cmd.toArray(new String[0]));
	}
}
