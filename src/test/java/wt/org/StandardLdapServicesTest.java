package wt.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * Starts the services of wt.services.properties in this JVM, with the directory server on a free
 * port, and finds the administrator of the directory through the organization service.
 */
public class StandardLdapServicesTest {

	private static MethodContext context;
	private static boolean serverFlag;

	@BeforeClass
	public static void startServices() throws Exception {
		serverFlag = RemoteMethodServer.ServerFlag;
		RemoteMethodServer.ServerFlag = true;
		context = new MethodContext(null, null);
		ManagerServiceFactory.getDefault().startup();
	}

	@AfterClass
	public static void stopServices() {
		context.freeConnection();
		context.unregister();
		ManagerServiceFactory.getDefault().shutdown();
		RemoteMethodServer.ServerFlag = serverFlag;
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
