package wt.ufid;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * Starts the services of wt.services.properties in this JVM and asks the organization service for the parent groups
 * of the directory's administrator, which it reads from the directory through the ufid service.
 */
public class DirectoryParentGroupsTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void administratorIsInAdministrators() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			WTPrincipal admin = SessionHelper.manager.getPrincipal();
			boolean found = false;
			for (Object parent : OrganizationServicesHelper.manager.parentGroupMap(admin).values())
				found |= "Administrators".equals(((WTPrincipalReference) parent).getName());
			assertTrue(found);
		}
	}
}
