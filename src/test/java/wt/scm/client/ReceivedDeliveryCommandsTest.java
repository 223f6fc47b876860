package wt.scm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.access.AccessPolicyRule;
import wt.admin.InstallTest;
import wt.facade.cli.CommandShell;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;

/**
 * Runs the received delivery commands of the scm shell as the README does: a package export is imported as a
 * received delivery, whose import log lands in the output directory, and the received delivery is deleted; imported
 * through an identity mapping it logs as the plain import, through a mapping that changes the rules' state it stores
 * rules in that state, and through one that maps to nothing it fails with exit status 1.
 */
public class ReceivedDeliveryCommandsTest {

	@Test
	public void exportImportDelete() throws Exception {
		ChildJvm jvm = new ChildJvm("5578");
		Set<Long> before = InstallTest.exchanges(null);
		Server jetty = jvm.startWebApp();
		String codebase = "-Dwt.codebase.location=" + new File("target/classes").getAbsolutePath();
		Process serverManager = jvm.startServerManager(codebase);
		try {
			assertEquals("0\nwcadmin is a member of Administrators\n", jvm.install());
			File dir = new File(jvm.home(), "deliveries");
			dir.mkdirs();
			String server = "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty);
			String name = "rd" + System.currentTimeMillis();
			assertTrue(scm(jvm, server, codebase, "newpackage", "-n", name).startsWith("0\n"));
			assertTrue(scm(jvm, server, codebase, "addmembers", "-n", name).startsWith("0\n"));
			String out = scm(jvm, server, codebase, "export", "-n", name, "-t", "T1", "-o", dir.getAbsolutePath(), "-s", "AccessControlRules");
			Matcher exported = Pattern.compile("The package is exported to (.*" + name + "_T1_(\\d+)\\.zip)").matcher(out);
			assertTrue(out, out.startsWith("0\n") && exported.find());

			out = scm(jvm, server, codebase, "import", "-f", exported.group(1), "-o", dir.getAbsolutePath());
			Matcher imported = Pattern.compile("An output log file is available in the following location: (.*" + name + "_" + exported.group(2) + "_\\d+\\.csv)").matcher(out);
			assertTrue(out, out.startsWith("0\n") && imported.find());
			String log = new String(Files.readAllBytes(new File(imported.group(1)).toPath()), "UTF-8");
			assertTrue(log, log.contains(exported.group(2) + "," + name + ",SUCCEEDED,"));
			Matcher counts = Pattern.compile("Files imported: (\\d+)\".*New objects: (\\d+)\".*already existed: (\\d+)\".*updated: (\\d+)\".*ignored: (\\d+)\"", Pattern.DOTALL).matcher(log);
			assertTrue(log, counts.find() && Integer.parseInt(counts.group(1)) > 0 && Integer.parseInt(counts.group(1)) == Integer.parseInt(counts.group(2))
					+ Integer.parseInt(counts.group(3)) + Integer.parseInt(counts.group(4)) + Integer.parseInt(counts.group(5)));

			out = scm(jvm, server, codebase, "deleteRD", "-n", exported.group(2));
			assertEquals("0\nThe following received delivery was deleted successfully: '" + exported.group(2) + "'\n", out);
			out = scm(jvm, server, codebase, "deleteRD", "-n", exported.group(2));
			assertTrue(out, out.startsWith("1\n") && out.contains("The following received delivery is not found on the server: '" + exported.group(2) + "'"));

			String identity = "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>\n";
			out = scm(jvm, server, codebase, "import", "-f", exported.group(1), "-o", dir.getAbsolutePath(), "-m", mapping(dir, "identity", identity));
			imported = Pattern.compile("An output log file is available in the following location: (.*\\.csv)").matcher(out);
			assertTrue(out, out.startsWith("0\n") && imported.find());
			assertEquals(log, new String(Files.readAllBytes(new File(imported.group(1)).toPath()), "UTF-8"));
			assertTrue(scm(jvm, server, codebase, "deleteRD", "-n", exported.group(2)).startsWith("0\n"));

			int inWork = rulesInState("INWORK");
			out = scm(jvm, server, codebase, "import", "-f", exported.group(1), "-o", dir.getAbsolutePath(), "-m",
					mapping(dir, "inwork", identity + "<xsl:template match=\"lifecycleState/text()\">INWORK</xsl:template>\n"));
			imported = Pattern.compile("An output log file is available in the following location: (.*\\.csv)").matcher(out);
			assertTrue(out, out.startsWith("0\n") && imported.find());
			String mapped = new String(Files.readAllBytes(new File(imported.group(1)).toPath()), "UTF-8");
			assertTrue(mapped, mapped.contains(",SUCCEEDED,\"Object AccessControlRule imported.") && rulesInState("INWORK") > inWork);
			assertTrue(scm(jvm, server, codebase, "deleteRD", "-n", exported.group(2)).startsWith("0\n"));

			out = scm(jvm, server, codebase, "import", "-f", exported.group(1), "-o", dir.getAbsolutePath(), "-m", mapping(dir, "unmapped", "<xsl:template match=\"/\"><unmapped/></xsl:template>\n"));
			Matcher failed = Pattern.compile("could not be imported:\n" + exported.group(2) + "\nReview the server log or the import log '(.*\\.csv)'").matcher(out);
			assertTrue(out, out.startsWith("1\n") && failed.find());
			log = new String(Files.readAllBytes(new File(failed.group(1)).toPath()), "UTF-8");
			assertTrue(log, log.contains(exported.group(2) + "," + name + ",FAILED,"));
			assertTrue(scm(jvm, server, codebase, "deleteRD", "-n", exported.group(2)).startsWith("0\n"));
			assertTrue(scm(jvm, server, codebase, "deletePackage", "-n", name, "-a").startsWith("0\n"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
				InstallTest.exchanges(before);
			}
		}
	}

	private static String mapping(File dir, String name, String templates) throws Exception {
		File mapping = new File(dir, name + ".xsl");
		Files.write(mapping.toPath(), ("<?xml version=\"1.0\"?>\n<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" + templates
				+ "</xsl:stylesheet>\n").getBytes("UTF-8"));
		return mapping.getAbsolutePath();
	}

	private static int rulesInState(String state) throws Exception {
		Properties db = new Properties();
		try (InputStream in = ReceivedDeliveryCommandsTest.class.getResourceAsStream("/db.properties")) {
			db.load(in);
		}
		try (Connection connection = DriverManager.getConnection(db.getProperty("wt.pom.jdbc.url"), db.getProperty("wt.pom.dbUser"), db.getProperty("wt.pom.dbPassword"));
				PreparedStatement select = connection.prepareStatement("SELECT COUNT(*) FROM " + SQLDatabasePds.getTableName(AccessPolicyRule.class) + " WHERE "
						+ SQLPersistenceMap.columnName("selector.stateName") + " = ?")) {
			select.setString(1, state);
			try (ResultSet rs = select.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static String scm(ChildJvm jvm, String server, String codebase, String... command) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(server, codebase, CommandShell.class.getName(), "scm"));
		args.addAll(Arrays.asList(command));
		args.addAll(Arrays.asList("-u", "wcadmin", "-p", "wcadmin"));
		return jvm.client(args.toArray(new String[0]));
	}
}
