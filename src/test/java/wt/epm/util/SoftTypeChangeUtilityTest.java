package wt.epm.util;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs SoftTypeChangeUtility as the README does, after wt.admin.Install wcadmin, against a server manager on port
 * 5523 and the web application in Jetty: the program signs in with the user and password typed on its standard
 * input, passes its check for administrative access to the Exchange container and reads the CSV file it is given.
 */
public class SoftTypeChangeUtilityTest {

	private static final String PORT = "5523";

	@Test
	public void administratorPassesTheExchangeCheck() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		jvm.onInstalledSite(jetty -> {
			String csv = new File(jvm.home(), "missing.csv").getAbsolutePath();
			String text = jvm.signedInClient(jetty, SoftTypeChangeUtility.class.getName(), csv);
			assertTrue(text, text.contains("CSV file '" + csv + "' does not exist"));
		});
	}
}
