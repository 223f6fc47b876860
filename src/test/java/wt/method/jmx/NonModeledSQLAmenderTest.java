package wt.method.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NonModeledSQLAmenderTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void mainPutsTheGivenTablespacesIntoTheScripts() throws Exception {
		File tables = new File(home.getRoot(), "db/postgreSQL/wnc/Foundation/nonmodeled/tables");
		tables.mkdirs();
		File script = new File(tables, "blobs.sql");
		List<String> original = Arrays.asList("create table blobs (b bytea) tablespace BLOBS;",
				"create index blobs_i on blobs (b) tablespace INDX;");
		Files.write(script.toPath(), original, StandardCharsets.UTF_8);

		NonModeledSQLAmender.main(new String[] { home.getRoot().getPath(), "SITE_BLOBS", "SITE_INDX" });

		String amended = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
		assertTrue(amended, amended.startsWith("-- Updated by NonModeledSQLAmender"));
		assertTrue(amended, amended.contains("create table blobs (b bytea) tablespace SITE_BLOBS;"));
		assertTrue(amended, amended.contains("create index blobs_i on blobs (b) tablespace SITE_INDX;"));
		assertEquals(original, Files.readAllLines(new File(tables, "blobs.sql.original").toPath(), StandardCharsets.UTF_8));
	}
}
