package wt.fv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.VaultCleanupAuditLogs;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;

/**
 * Runs ContentCleanupLogsUtility's main in this JVM, as the method server it calls (services started as one does), for
 * the content cleanup log of a site: the log goes into a zip under the given path and, with purge, its record is
 * removed.
 */
public class ContentCleanupLogsUtilityTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
		SessionServerHelper.manager.setAccessEnforced(false);
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void siteLogIsZippedAndPurged() throws Exception {
		String site = "CleanupSite" + System.nanoTime();
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("removed 3 files".getBytes(StandardCharsets.UTF_8));
		}
		VaultCleanupAuditLogs log = new VaultCleanupAuditLogs();
		log.setSiteReference(site);
		log.setExecutionStartTime(new Timestamp(System.currentTimeMillis() - 3600000L));
		log.setInProgress(false);
		log.setLog(gz.toByteArray());
		PersistenceHelper.manager.store(log);

		File path = Files.createTempDirectory("cleanuplogs").toFile();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			ContentCleanupLogsUtility.main(new String[] { "-sites=" + site, "-path=" + path.getPath(), "-purge=true" });
		}
		finally {
			System.setOut(out);
		}
		String msg = printed.toString("UTF-8");
		assertTrue(msg, msg.contains(" Created Successfully") && msg.contains("Purged [1] VaultCleanupAuditLogs records"));
		File[] zips = path.listFiles();
		try (ZipFile zip = new ZipFile(zips[0])) {
			assertTrue(zip.entries().nextElement().getName().endsWith(".zip"));
		}
		QuerySpec spec = new QuerySpec(VaultCleanupAuditLogs.class);
		spec.appendWhere(new SearchCondition(VaultCleanupAuditLogs.class, VaultCleanupAuditLogs.SITE_REFERENCE, SearchCondition.EQUAL, site), new int[] { 0 });
		QueryResult left = PersistenceHelper.manager.find(spec);
		assertEquals(0, left.size());
	}
}
