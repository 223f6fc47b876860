package wt.lifecycle;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs RemoveAdhocACLEntries as the README does, after wt.admin.Install wcadmin, against a server manager on port 5617
 * and the web application in Jetty: signed in as wcadmin, choice 2 has the method server list the libraries, numbered
 * before the second prompt.
 */
public class RemoveAdhocACLEntriesMainTest {

	private static final String PORT = "5617";

	@Test
	public void listsTheLibraries() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		jvm.onInstalledSite(jetty -> {
			String text = jvm.signedInClient(jetty, Arrays.asList("2"), RemoveAdhocACLEntries.class.getName());
			assertTrue(text, Pattern.compile("Enter the Choice : (\\d+\\. .*\n)*-1 for Exit\nEnter the Choice - ").matcher(text).find());
		});
	}
}
