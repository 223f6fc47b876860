package wt.dataops.replication;

import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Starts the web application and a server manager on port 5521, installs the site container with wt.admin.Install,
 * then runs ReplicaLoader -listContainers as a client: it signs in through the web application (user and password on
 * standard input) and prints the path of the site's Exchange container, the root path.
 */
public class ReplicaLoaderTest {

	@Test
	public void listsTheSiteContainer() throws Exception {
		ChildJvm jvm = new ChildJvm("5521");
		jvm.onInstalledSite(jetty -> {
			String text = jvm.signedInClient(jetty, ReplicaLoader.class.getName(), "-listContainers");
			assertTrue(text, Pattern.compile("(?m)Password: /$").matcher(text).find());
			assertTrue(text, !text.contains("Could not print"));
		});
	}
}
