package wt.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import wt.ChildJvm;
import wt.admin.AdministrativeDomain;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * After wt.admin.Install wcadmin (server manager on port 5521) the administrator, stored before the site's domains
 * existed, has been given the User domain by the new user processing, the organization service creates a user, whom
 * the new user processing of its stored principals gives the User domain too, an organization name given to a user
 * makes its organization in the site (whose organization Install made) in a domain of its own, and
 * wt.org.ChangeUserAndCabinetNames, signed in as wcadmin after a method server restart (the principal cache holds no
 * copy of wcadmin from before its domain was set), finds wcadmin in the directory context Ldap.localhost, reads
 * its personal cabinet (a policy access controlled Cabinet in the User domain) and updates the cabinet and the user.
 */
public class NewUserProcessingTest {

	@Test
	public void givesTheAdministratorTheUserDomain() throws Exception {
		ChildJvm jvm = new ChildJvm("5521");
		jvm.onInstalledSite(jetty -> {
			assertEquals("0\nUser\n", jvm.client(UserDomain.class.getName(), "wcadmin"));
			String name = "user" + System.currentTimeMillis();
			assertEquals("0\n" + name + " User\n", jvm.client(NewUser.class.getName(), name));
			assertEquals("0\nOrgo" + name + "\n", jvm.client(OrganizationDomain.class.getName(), "o" + name));
			File names = new File(jvm.home(), "names.txt");
			Files.write(names.toPath(), "\"Ldap.localhost\" \"wcadmin\"\n".getBytes(StandardCharsets.UTF_8));
			jvm.client("wt.method.RemoteMethodServer", "stop");
			String out = jvm.signedInClient(jetty, ChangeUserAndCabinetNames.class.getName(), names.getAbsolutePath());
			assertTrue(out, out.endsWith("ChangeUserAndCabinetNames Utility Started.\r\n  Cabinet: The cabinet has been updated to \"wcadmin\"\r\n"
					+ "  User: The user has been updated to \"wcadmin\"\r\nChangeUserAndCabinetNames Utility Finished.\n"));
		});
	}

	public static class UserDomain implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("domainName", UserDomain.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static String domainName(String name) throws WTException {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				return ((AdministrativeDomain) OrganizationServicesHelper.manager.getUser(name).getDomainRef().getObject()).getName();
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}

	public static class OrganizationDomain implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("update", OrganizationDomain.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static String update(String name) throws WTException, WTPropertyVetoException {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				WTUser user = WTUser.newWTUser(name, true);
				user.setLast(name);
				user = (WTUser) OrganizationServicesHelper.manager.createPrincipal(user);
				user.setOrganizationName("Org" + name);
				OrganizationServicesHelper.manager.updatePrincipal(user);
				WTOrganization org = OrganizationServicesHelper.manager.getOrganization("Org" + name,
						WTContainerHelper.service.getExchangeContainer().getContextProvider());
				return ((AdministrativeDomain) org.getDomainRef().getObject()).getName();
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}

	public static class NewUser implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("create", NewUser.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static String create(String name) throws WTException, WTPropertyVetoException {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				WTUser user = WTUser.newWTUser(name, true);
				user.setFullName(name);
				user.setLast(name);
				user = (WTUser) PersistenceHelper.manager.refresh(OrganizationServicesHelper.manager.createPrincipal(user));
				return user.getName() + " " + (user.getDomainRef() == null ? null : ((AdministrativeDomain) user.getDomainRef().getObject()).getName());
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}
}
