package wt.epm.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.ChildJvm;
import wt.load.FoundationLoadSetTest;

/**
 * Runs AddAttributesForCoCreate as the README does, after wt.admin.Install wcadmin and the Foundation load, against a
 * server manager on port 5647 and the web application in Jetty: its server side runs on the method server, creates the
 * attributes and puts them on the default soft types of CAD document member links and CAD documents, where a second run
 * finds them.
 */
public class AddAttributesForCoCreateTest {

	private static final String PORT = "5647";

	@Test
	public void createsTheAttributesOnce() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		long newest = FoundationLoadSetTest.newestType();
		jvm.onInstalledSite(jetty -> {
			try {
				FoundationLoadSetTest.load(jvm, jetty);
				String text = jvm.signedInClient(jetty, AddAttributesForCoCreate.class.getName());
				assertTrue(text, text.contains("The attributes were created."));
				text = jvm.signedInClient(jetty, AddAttributesForCoCreate.class.getName());
				assertTrue(text, text.contains("The attributes already exist; nothing was changed."));
			}
			finally {
				FoundationLoadSetTest.deleteTypesAfter(newest);
			}
		}, FoundationLoadSetTest.codebase());
	}
}
