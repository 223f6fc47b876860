package wt.epm.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs AddAttributesForCoCreate as the README does, after wt.admin.Install wcadmin, against a server manager on port
 * 5647 and the web application in Jetty: its server side runs on the method server and looks for the attributes on the
 * default soft types of CAD document member links and CAD documents, which the installed site lacks.
 */
public class AddAttributesForCoCreateTest {

	private static final String PORT = "5647";

	@Test
	public void needsTheDefaultMemberLinkType() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		jvm.onInstalledSite(jetty -> {
			String text = jvm.signedInClient(jetty, AddAttributesForCoCreate.class.getName());
			assertTrue(text, text.contains("Default type definition for wt.epm.structure.EPMMemberLink not found."));
		});
	}
}
