package wt.dataops.replication;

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
 * standard input) and prints the path of the site's Exchange container, the root path. A file of a replica vault,
 * two replica folders makes each folder once, in the vault, as FolderToRootFolderConverter lists them.
 */
public class ReplicaLoaderTest {

	@Test
	public void listsTheSiteContainerAndLoadsReplicaFolders() throws Exception {
		ChildJvm jvm = new ChildJvm("5521");
		jvm.onInstalledSite(jetty -> {
			String text = jvm.signedInClient(jetty, ReplicaLoader.class.getName(), "-listContainers");
			assertTrue(text, Pattern.compile("(?m)Password: /$").matcher(text).find());
			assertTrue(text, !text.contains("Could not print"));
			String vault = "rv" + System.nanoTime();
			File csv = new File(jvm.home(), vault + ".csv");
			Files.write(csv.toPath(), List.of("RV," + vault + ",master", "RF," + vault + "a," + vault, "RF," + vault + "b," + vault));
			text = jvm.signedInClient(jetty, ReplicaLoader.class.getName(), csv.getPath());
			assertTrue(text, text.contains("Replica Folder [" + vault + "a] created in Replica Vault [" + vault + "]."));
			assertTrue(text, text.contains("Replica Folder [" + vault + "b] created in Replica Vault [" + vault + "]."));
			text = jvm.signedInClient(jetty, "wt.fv.tools.FolderToRootFolderConverter", "-user=wcadmin", "-password=wcadmin", "-listVaultsFolders");
			assertTrue(text, Pattern.compile("Replica Vault \\[" + vault + "\\]\n( +" + vault + "[ab]\n){2}").matcher(text).find());
		});
	}
}
