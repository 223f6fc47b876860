package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs WTPartHelper's main as the README does, after wt.admin.Install wcadmin, against a server manager on port 5611
 * and the web application in Jetty: it asks the method server for the parts named engine (none on the site Install
 * made), prints none and exits with 0.
 */
public class WTPartHelperMainTest {

	private static final String PORT = "5611";

	@Test
	public void findsNoEngineOnANewSite() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		jvm.onInstalledSite(jetty -> {
			assertEquals("0\n", jvm.client("-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty), WTPartHelper.class.getName()));
		});
	}
}
