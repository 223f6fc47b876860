package wt.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;

/**
 * Stores a folder member link whose member (role B) is a sub folder that does not exist and runs
 * FolderMemberLinkCleanup with -repair, which must find and remove that link.
 */
public class FolderMemberLinkCleanupTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static int links(long id) throws Exception {
		QuerySpec spec = new QuerySpec(FolderMemberLink.class);
		spec.appendWhere(new SearchCondition(FolderMemberLink.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				Long.valueOf(id)), new int[] { 0 });
		return PersistenceHelper.manager.find(spec).size();
	}

	@Test
	public void removesLinkToMissingMember() throws Exception {
		FolderMemberLink link = new FolderMemberLink();
		link.setRoleAObjectRef(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(SubFolder.class, -System.nanoTime())));
		link.setRoleBObjectRef(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(SubFolder.class, -System.nanoTime())));
		PersistenceServerHelper.manager.insert(link);
		long id = PersistenceHelper.getObjectIdentifier(link).getId();
		assertEquals(1, links(id));

		File out = File.createTempFile("cleanup", ".out");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dlog4j.configuration=log4j.properties", FolderMemberLinkCleanup.class.getName(),
				"-dbsubprotocol", "postgresql", "-dbsubname", "wt", "-dbhost", "localhost", "-dbname", "wt", "-dbport", "5432",
				"-dbuser", "wt", "-dbpass", "wt", "-repair").redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(output, output.contains("dangling object references from the FOLDERMEMBERLINK table for type " + SubFolder.class.getName()));
		assertEquals(output, 0, links(id));
	}
}
