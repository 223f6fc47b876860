package wt.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * Starts the services of wt.services.properties in this JVM, with the directory server on a free
 * port, and finds the administrator of the directory through the organization service.
 */
public class StandardLdapServicesTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsTheAdministratorInTheDirectory() throws Exception {
		WTUser admin;
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			admin = (WTUser) SessionHelper.manager.getPrincipal();
		}
		assertEquals("wcadmin", admin.getName());
		assertEquals("uid=wcadmin,ou=people,o=site", admin.getDn());
		assertEquals("Ldap.localhost", admin.getRepository());
		assertTrue(PersistenceHelper.isPersistent(admin));
	}
}
