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
 * port, and finds the administrator of the directory through the organization service; a copy read
 * back from the database, which holds no dn, gets the administrator's dn.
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
		WTUser stored;
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			admin = (WTUser) SessionHelper.manager.getPrincipal();
			stored = (WTUser) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(admin));
		}
		assertEquals("uid=wcadmin,ou=people,o=site", stored.getDn());
		assertEquals("wcadmin", admin.getName());
		assertEquals("uid=wcadmin,ou=people,o=site", admin.getDn());
		assertEquals("Ldap.localhost", admin.getRepository());
		assertTrue(PersistenceHelper.isPersistent(admin));
	}
}
