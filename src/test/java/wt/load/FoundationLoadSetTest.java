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

import com.ptc.core.meta.type.mgmt.server.impl.TypeDefinitionObjectsFactory;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinitionMaster;

import wt.ChildJvm;
import wt.admin.InstallTest;
import wt.content.DataFormat;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.lifecycle.PhaseLink;
import wt.lifecycle.PhaseSuccession;
import wt.lifecycle.PhaseTemplate;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.query.QuerySpec;

/**
 * Runs WindchillLoader as the README does, in its own JVM against a server manager, after wt.admin.Install: the
 * Foundation load set loads loadFiles/dataformats.xml and loadFiles/typeDefinitions.xml through the load service and
 * the NmLoader handler, so the data formats the content service looks up by name and extension exist, and the type
 * definitions of the modeled types and the site's default CAD document and member link soft types; and
 * loadFiles/lifecycle/Default.xml, the Default life cycle (In Work, Released) that objects stored without one take.
 */
public class FoundationLoadSetTest {

	@Test
	public void loaderLoadsTheDataFormatsAndTheTypeDefinitions() throws Exception {
		ChildJvm jvm = new ChildJvm("5573");
		Set<Long> exchanges = InstallTest.exchanges(null);
		Map<Long, String> before = formats(null);
		long newest = newestType();
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager(codebase());
		try {
			jvm.install();
			load(jvm, jetty);
			Map<Long, String> loaded = formats(null);
			loaded.keySet().removeAll(before.keySet());
			assertTrue(loaded.toString(), loaded.containsValue("NONE") && loaded.containsValue("Unknown") && loaded.containsValue("PDF"));
			String types = jvm.client(LoadedTypes.class.getName());
			assertTrue(types, types.contains("WCTYPE|wt.doc.WTDocument\n") && types.contains("WCTYPE|wt.epm.EPMDocument|site.DefaultEPMDocument\n")
					&& types.contains("WCTYPE|wt.epm.structure.EPMMemberLink|site.DefaultEPMMemberLink\n") && types.contains("Default [INWORK, RELEASED]\n"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
				deleteTypesAfter(newest);
				InstallTest.exchanges(exchanges);
				formats(before);
			}
		}
	}

	/** The server manager property that gives the method server the codebase, whose loadFiles the loader reads. */
	public static String codebase() {
		return "-Dwt.codebase.location=" + new File("target/classes").getAbsolutePath();
	}

	/** Runs the README's Foundation load on the installed site of the jvm and the web application jetty. */
	public static void load(ChildJvm jvm, Server jetty) throws Exception {
		String out = jvm.client("-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty), codebase(), WindchillLoader.class.getName(),
				"-loadfile=wt/load/foundationLoad.xml", "-Unattended", "-NoServerStop", "-User=wcadmin", "-Password=wcadmin");
		assertTrue(out, out.startsWith("0\n"));
	}

	public static class LoadedTypes implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.print(RemoteMethodServer.getDefault().invoke("types", LoadedTypes.class.getName(), null, new Class[0], new Object[0]));
		}

		public static String types() throws Exception {
			StringBuilder types = new StringBuilder();
			for (QueryResult found = PersistenceHelper.manager.find(new QuerySpec(WTTypeDefinition.class)); found.hasMoreElements();)
				types.append("WCTYPE|").append(TypeDefinitionObjectsFactory.newTypeDefinitionNodeView((WTTypeDefinition) found.nextElement()).getExtHid()).append('\n');
			LifeCycleTemplate template = LifeCycleHelper.service.getLifeCycleTemplate("Default", WTContainerHelper.getExchangeRef());
			if (template != null)
				types.append("Default ").append(LifeCycleHelper.service.findStates(template)).append('\n');
			return types.toString();
		}
	}

	/** The largest id of the stored type definitions (0 when none). */
	public static long newestType() throws Exception {
		return typesAfter(Long.MAX_VALUE);
	}

	/** Deletes the type definitions, life cycle templates, their masters and phases stored after the one of id newest. */
	public static void deleteTypesAfter(long newest) throws Exception {
		typesAfter(newest);
	}

	private static long typesAfter(long newest) throws Exception {
		Properties db = new Properties();
		try (InputStream in = FoundationLoadSetTest.class.getResourceAsStream("/db.properties")) {
			db.load(in);
		}
		String id = SQLPersistenceMap.columnName("thePersistInfo.theObjectIdentifier.id");
		long max = 0;
		try (Connection connection = DriverManager.getConnection(db.getProperty("wt.pom.jdbc.url"), db.getProperty("wt.pom.dbUser"),
				db.getProperty("wt.pom.dbPassword"))) {
			for (Class<?> table : new Class<?>[] { WTTypeDefinition.class, WTTypeDefinitionMaster.class, LifeCycleTemplate.class, LifeCycleTemplateMaster.class,
					PhaseTemplate.class, PhaseLink.class, PhaseSuccession.class }) {
				try (PreparedStatement select = connection.prepareStatement("SELECT MAX(" + id + ") FROM " + SQLDatabasePds.getTableName(table));
						ResultSet rs = select.executeQuery()) {
					if (rs.next())
						max = Math.max(max, rs.getLong(1));
				}
				catch (SQLException e) {
					continue;
				}
				if (newest != Long.MAX_VALUE) {
					try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + SQLDatabasePds.getTableName(table) + " WHERE " + id + " > ?")) {
						delete.setLong(1, newest);
						delete.executeUpdate();
					}
				}
			}
		}
		return max;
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
