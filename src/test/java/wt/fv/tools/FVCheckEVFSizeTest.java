package wt.fv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fv.FvFolder;
import wt.fv.FvVault;
import wt.intersvrcom.Site;
import wt.pom.Transaction;

/**
 * Runs FVCheckEVFSize as a child JVM with both a vault and a folder filter: it creates the output
 * file it is given, then refuses the two filters together before signing in. On the method server
 * its check of a folder that holds no file finds no mismatched file, whether or not a file was
 * ever stored in a vault.
 */
public class FVCheckEVFSizeTest {

	@Test
	public void vaultsAndFoldersTogetherAreRefused() throws Exception {
		File output = new File(Files.createTempDirectory("evf").toFile(), "report/out.txt");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "wt.fv.tools.FVCheckEVFSize", "-outputFile=" + output.getPath(),
				"-vaults=v1", "-folders=f1").redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 255, process.waitFor());
		assertTrue(out, out.contains("Created the output file [" + output.getPath() + "]"));
		assertTrue(out, out.contains("Canot specify \"-vaults\" and \"-folders\" at the same time."));
		assertTrue(output.isFile());
	}

	@Test
	public void anEmptyFolderHasNoMismatchedFile() throws Exception {
		InProcessServer.start();
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			Site site = Site.newSite();
			site.setName("evf" + System.nanoTime());
			site.setUrl("http://localhost/" + site.getName());
			FvVault vault = FvVault.newFvVault();
			vault.setName(site.getName());
			vault.setSite((Site) PersistenceHelper.manager.store(site));
			FvFolder folder = FvFolder.newFvFolder();
			folder.setName(site.getName());
			folder.setVaultReference(ObjectReference.newObjectReference(PersistenceHelper.manager.store(vault)));
			folder = (FvFolder) PersistenceHelper.manager.store(folder);
			assertEquals(0, FVCheckEVFSize.ss_processMismatchedFiles_wFilter(folder, Boolean.FALSE, Boolean.FALSE).size());
		}
		finally {
			transaction.rollback();
			InProcessServer.stop();
		}
	}
}
