package wt.load;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.admin.InstallTest;
import wt.content.DataFormat;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;

/**
 * Runs WindchillLoader as the README does, in its own JVM against a server manager, after wt.admin.Install: the
 * Foundation load set loads loadFiles/dataformats.xml through the load service and the NmLoader handler, so the data
 * formats the content service looks up by name and extension exist.
 */
public class FoundationLoadSetTest {

	@Test
	public void loaderLoadsTheDataFormats() throws Exception {
		ChildJvm jvm = new ChildJvm("5573");
		Set<Long> exchanges = InstallTest.exchanges(null);
		Map<Long, String> before = formats(null);
		String codebase = "-Dwt.codebase.location=" + new File("target/classes").getAbsolutePath();
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager(codebase);
		try {
			jvm.install();
			String out = jvm.client("-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty), codebase, WindchillLoader.class.getName(), "-loadfile=wt/load/foundationLoad.xml", "-Unattended", "-NoServerStop", "-User=wcadmin", "-Password=wcadmin");
			Map<Long, String> loaded = formats(null);
			loaded.keySet().removeAll(before.keySet());
			assertTrue(out + loaded, out.startsWith("0\n") && loaded.containsValue("NONE") && loaded.containsValue("Unknown") && loaded.containsValue("PDF"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
				InstallTest.exchanges(exchanges);
				formats(before);
			}
		}
	}

	/** The data formats by id; with keep given, deletes the others. */
	public static Map<Long, String> formats(Map<Long, String> keep) throws Exception {
		Properties db = new Properties();
		try (InputStream in = FoundationLoadSetTest.class.getResourceAsStream("/db.properties")) {
			db.load(in);
		}
		String table = SQLDatabasePds.getTableName(DataFormat.class);
		String id = SQLPersistenceMap.columnName("thePersistInfo.theObjectIdentifier.id");
		Map<Long, String> formats = new HashMap<>();
		try (Connection connection = DriverManager.getConnection(db.getProperty("wt.pom.jdbc.url"), db.getProperty("wt.pom.dbUser"),
				db.getProperty("wt.pom.dbPassword"))) {
			try (PreparedStatement select = connection.prepareStatement("SELECT " + id + ", " + SQLPersistenceMap.columnName(DataFormat.FORMAT_NAME) + " FROM " + table);
					ResultSet rs = select.executeQuery()) {
				while (rs.next())
					formats.put(rs.getLong(1), rs.getString(2));
			}
			catch (SQLException e) {
				return formats;
			}
			if (keep != null) {
				try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE " + id + " = ?")) {
					for (Long each : formats.keySet()) {
						if (!keep.containsKey(each)) {
							delete.setLong(1, each);
							delete.executeUpdate();
						}
					}
				}
			}
		}
		return formats;
	}
}
