package wt.admin;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * The path of a domain two levels below the root is built from the separators of its cached path, each prefix
 * naming an ancestor.
 */
public class DomainPathTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void subDomainPathNamesEachAncestor() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = InProcessServer.storeWithDomains("DomainPathTest");
			AdminDomainRef sub = null;
			try {
				AdminDomainRef parent = AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference());
				sub = AdministrativeDomainHelper.manager.createDomain(parent, "Sub", null, WTContainerRef.newWTContainerRef(container));
				assertEquals(AdministrativeDomainHelper.manager.getPathOfDomain(parent) + "/Sub",
						AdministrativeDomainHelper.manager.getPathOfDomain(sub));
			}
			finally {
				if (sub != null)
					PersistenceServerHelper.manager.remove(sub.getObject());
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
