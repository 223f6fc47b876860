package wt.dataops.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Starts the web application and a server manager on port 5521, installs the site container with wt.admin.Install,
 * then runs ReplicaLoader -listContainers as a client: it signs in through the web application (user and password on
 * standard input) and prints the path of the site's Exchange container, the root path. Two rules loaded by RR lines
 * into the site's default upload vault: -deleteReplicationRules deletes one by its name, then ALL_RULES (answered Y)
 * the other, as -listReplicationRules shows.
 */
public class ReplicaLoaderTest {

	@Test
	public void listsTheSiteContainer() throws Exception {
		ChildJvm jvm = new ChildJvm("5521");
		jvm.onInstalledSite(jetty -> {
			String text = jvm.signedInClient(jetty, ReplicaLoader.class.getName(), "-listContainers");
			assertTrue(text, Pattern.compile("(?m)(Password: |^)/$").matcher(text).find());
			assertTrue(text, !text.contains("Could not print"));
			File csv = new File(jvm.home(), "rules.csv");
			Files.write(csv.toPath(), List.of("RR,defaultuploadvault,wt.doc.WTDocument,Default,ALL", "RR,defaultuploadvault,wt.part.WTPart,Default,ALL"));
			File login = new File(jvm.home(), "login.in");
			Files.write(login.toPath(), List.of("wcadmin", "wcadmin"));
			Process load = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty),
					ReplicaLoader.class.getName(), csv.getPath())).redirectInput(login).redirectErrorStream(true).start();
			text = new String(load.getInputStream().readAllBytes());
			assertEquals(text, 0, load.waitFor());
			String document = "[Rule Name]==>RuleFromLoader-WTDocument-Default-ALL-defaultuploadvault";
			String part = "[Rule Name]==>RuleFromLoader-WTPart-Default-ALL-defaultuploadvault";
			text = jvm.signedInClient(jetty, ReplicaLoader.class.getName(), "-listReplicationRules", "master");
			assertTrue(text, text.contains(document) && text.contains(part));
			jvm.signedInClient(jetty, ReplicaLoader.class.getName(), "-deleteReplicationRules", document.substring(document.indexOf('>') + 1));
			text = jvm.signedInClient(jetty, ReplicaLoader.class.getName(), "-listReplicationRules", "master");
			assertTrue(text, !text.contains(document) && text.contains(part));
			File yes = new File(jvm.home(), "yes.in");
			Files.write(yes.toPath(), List.of("Ywcadmin", "wcadmin"));
			Process all = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty),
					ReplicaLoader.class.getName(), "-deleteReplicationRules", "ALL_RULES")).redirectInput(yes).redirectErrorStream(true).start();
			text = new String(all.getInputStream().readAllBytes());
			assertTrue(text, text.contains(" rules deleted."));
			text = jvm.signedInClient(jetty, ReplicaLoader.class.getName(), "-listReplicationRules", "master");
			assertFalse(text, text.contains(part));
		});
	}
}
