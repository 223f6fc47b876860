package wt.epm.workspaces;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs the EPMPDMStatusCache program as the README does, after wt.admin.Install wcadmin, against a server manager on
 * port 5531 and the web application in Jetty: signed in with the user and password typed on its standard input, it
 * asks the workspace manager of the method server for the user's workspaces and reports the one it is given as not
 * found.
 */
public class EPMPDMStatusCacheTest {

	private static final String PORT = "5531";

	@Test
	public void reportsUnknownWorkspace() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		jvm.onInstalledSite(jetty -> {
			String text = jvm.signedInClient(jetty, EPMPDMStatusCache.class.getName(), "NoSuchWorkspace");
			assertTrue(text, text.contains("Workspace NoSuchWorkspace not found"));
		});
	}
}
