package wt.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

import wt.ChildJvm;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPolicyRule;
import wt.access.PolicyAcl;
import wt.access.WTAclEntry;
import wt.fc.WTObject;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.library.WTLibrary;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.notify.NotificationList;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTUser;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.UfidMapping;
import wt.util.WTException;

/**
 * Runs wt.admin.Install wcadmin as wt.load.Installer does, against a method server of a server manager on
 * port 5430: the first run creates the site container where none exists, and after a method server restart
 * the next run puts wcadmin into Administrators and gives Administrators full control in the Root domain, which
 * the System domain inherits, and wcadmin gets a personal cabinet in the User domain. A site container the test created is
 * deleted afterwards, with its domains, rules and cabinets; users in its domains are left without a domain.
 */
public class InstallTest {

	@Test
	public void createsTheSiteAndAddsTheAdministrator() throws Exception {
		ChildJvm jvm = new ChildJvm("5430");
		Set<Long> before = exchanges(null);
		Process serverManager = jvm.startServerManager();
		try {
			String out = jvm.client("wt.admin.Install", "wcadmin");
			assertTrue(out, out.startsWith(before.isEmpty() ? "0\nExchange Container created; restart the method server" : "0\n"));
			out = jvm.client("wt.method.RemoteMethodServer", "stop");
			assertTrue(out, out.startsWith("0\n"));
			assertEquals("0\nwcadmin is a member of Administrators\n", jvm.client("wt.admin.Install", "wcadmin"));
			assertEquals("0\ntrue\n", jvm.client(SystemDomainAccess.class.getName(), "wcadmin"));
			assertEquals("0\nUser\n", jvm.client(PersonalCabinetDomain.class.getName(), "wcadmin"));
			assertEquals("0\n/Default /wcadmin none\n", jvm.client(ClassicPaths.class.getName(), "/Default", "/wcadmin", "/NoSuch"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				exchanges(before);
			}
		}
	}

	public static Set<Long> exchanges(Set<Long> keep) throws IOException, SQLException {
		Properties db = new Properties();
		try (InputStream in = InstallTest.class.getResourceAsStream("/db.properties")) {
			db.load(in);
		}
		String table = SQLDatabasePds.getTableName(ExchangeContainer.class);
		String id = SQLPersistenceMap.columnName("thePersistInfo.theObjectIdentifier.id");
		Set<Long> ids = new HashSet<>();
		try (Connection connection = DriverManager.getConnection(db.getProperty("wt.pom.jdbc.url"), db.getProperty("wt.pom.dbUser"),
				db.getProperty("wt.pom.dbPassword"))) {
			try (PreparedStatement select = connection.prepareStatement("SELECT " + id + " FROM " + table); ResultSet rs = select.executeQuery()) {
				while (rs.next())
					ids.add(rs.getLong(1));
			}
			catch (SQLException e) {
				return ids;
			}
			if (keep != null) {
				String domainIds = "SELECT " + id + " FROM " + SQLDatabasePds.getTableName(AdministrativeDomain.class) + " WHERE "
						+ SQLPersistenceMap.columnName("containerReference.key.id") + " = ?";
				String ruleIds = "SELECT " + id + " FROM " + SQLDatabasePds.getTableName(AccessPolicyRule.class) + " WHERE "
						+ SQLPersistenceMap.columnName("selector.ownerRef.key.id") + " IN (" + domainIds + ")";
				String groupIds = "SELECT " + id + " FROM " + SQLDatabasePds.getTableName(WTGroup.class) + " WHERE "
						+ SQLPersistenceMap.columnName("domainRef.key.id") + " IN (" + domainIds + ")";
				String organizationIds = "SELECT " + id + " FROM " + SQLDatabasePds.getTableName(WTOrganization.class) + " WHERE "
						+ SQLPersistenceMap.columnName("domainRef.key.id") + " IN (" + domainIds + ")";
				String[] rules = { "DELETE FROM " + SQLDatabasePds.getTableName(WTAclEntry.class) + " WHERE " + SQLPersistenceMap.columnName("aclReference.key.id")
						+ " IN (" + ruleIds + ")", "DELETE FROM " + SQLDatabasePds.getTableName(AccessPolicyRule.class) + " WHERE " + id + " IN (" + ruleIds + ")",
						"DELETE FROM " + SQLDatabasePds.getTableName(PolicyAcl.class) + " WHERE " + SQLPersistenceMap.columnName("selector.ownerRef.key.id")
								+ " IN (" + domainIds + ")", "DELETE FROM " + SQLDatabasePds.getTableName(NotificationList.class) + " WHERE "
								+ SQLPersistenceMap.columnName("selector.ownerRef.key.id") + " IN (" + domainIds + ")", "DELETE FROM "
								+ SQLDatabasePds.getTableName(UfidMapping.class) + " WHERE " + SQLPersistenceMap.columnName("objectReference.key.id") + " IN (" + groupIds + ")",
						"DELETE FROM " + SQLDatabasePds.getTableName(WTGroup.class) + " WHERE " + id + " IN (" + groupIds + ")", "DELETE FROM "
								+ SQLDatabasePds.getTableName(UfidMapping.class) + " WHERE " + SQLPersistenceMap.columnName("objectReference.key.id") + " IN (" + organizationIds + ")",
						"DELETE FROM " + SQLDatabasePds.getTableName(WTOrganization.class) + " WHERE " + id + " IN (" + organizationIds + ")", "DELETE FROM "
								+ SQLDatabasePds.getTableName(WTLibrary.class) + " WHERE " + SQLPersistenceMap.columnName("containerReference.key.id") + " = ?",
						"DELETE FROM " + SQLDatabasePds.getTableName(WTLibrary.class) + " WHERE " + SQLPersistenceMap.columnName("containerReference.key.id") + " IN (SELECT "
								+ id + " FROM " + SQLDatabasePds.getTableName(OrgContainer.class) + " WHERE " + SQLPersistenceMap.columnName("containerReference.key.id") + " = ?)",
						"DELETE FROM " + SQLDatabasePds.getTableName(OrgContainer.class) + " WHERE " + SQLPersistenceMap.columnName("containerReference.key.id") + " = ?" };
				for (Long each : ids) {
					for (String sql : rules) {
						if (!keep.contains(each)) {
							try (PreparedStatement delete = connection.prepareStatement(sql)) {
								delete.setLong(1, each);
								delete.executeUpdate();
							}
							catch (SQLException e) {
							}
						}
					}
				}
				try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE " + id + " = ?");
						PreparedStatement domains = connection.prepareStatement("DELETE FROM " + SQLDatabasePds.getTableName(AdministrativeDomain.class)
								+ " WHERE " + SQLPersistenceMap.columnName("containerReference.key.id") + " = ?");
						PreparedStatement cabinets = connection.prepareStatement("DELETE FROM " + SQLDatabasePds.getTableName(Cabinet.class)
								+ " WHERE " + SQLPersistenceMap.columnName("containerReference.key.id") + " = ?");
						PreparedStatement users = connection.prepareStatement("UPDATE " + SQLDatabasePds.getTableName(WTUser.class) + " SET "
								+ SQLPersistenceMap.columnName("domainRef.key.id") + " = 0, " + SQLPersistenceMap.columnName("domainRef.key.classname")
								+ " = NULL WHERE " + SQLPersistenceMap.columnName("domainRef.key.id") + " IN (" + domainIds + ")")) {
					for (Long each : ids) {
						if (!keep.contains(each)) {
							delete.setLong(1, each);
							delete.executeUpdate();
							users.setLong(1, each);
							users.executeUpdate();
							domains.setLong(1, each);
							domains.executeUpdate();
							cabinets.setLong(1, each);
							cabinets.executeUpdate();
						}
					}
				}
			}
		}
		return ids;
	}

	public static class PersonalCabinetDomain implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("domainName", PersonalCabinetDomain.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static String domainName(String name) throws WTException {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				Cabinet cabinet = FolderHelper.service.getPersonalCabinet(OrganizationServicesHelper.manager.getUser(name));
				return ((AdministrativeDomain) cabinet.getDomainRef().getObject()).getName();
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}

	public static class ClassicPaths implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("folders", ClassicPaths.class.getName(), null, new Class[] { String[].class },
					new Object[] { args }));
		}

		public static String folders(String[] paths) throws WTException {
			SessionContext previous = SessionContext.newContext();
			try {
				SessionHelper.manager.setAdministrator();
				StringBuilder found = new StringBuilder();
				for (String path : paths) {
					String folder;
					try {
						folder = FolderHelper.service.getFolder(path).getFolderPath();
					}
					catch (FolderNotFoundException e) {
						folder = "none";
					}
					found.append(found.length() == 0 ? "" : " ").append(folder);
				}
				return found.toString();
			}
			finally {
				SessionContext.setContext(previous);
			}
		}
	}

	public static class SystemDomainAccess implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("hasFullControl", SystemDomainAccess.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static Boolean hasFullControl(String name) throws WTException {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			WTUser user;
			try {
				user = OrganizationServicesHelper.manager.getUser(name);
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
			return AccessControlHelper.manager.hasAccess(user, WTObject.class.getName(), AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN),
					null, AccessPermission.ALL);
		}
	}
}
