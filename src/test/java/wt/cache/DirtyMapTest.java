package wt.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;

/**
 * The container path cache (wt.inf.container.ContainerPathCache) looks a path up in a transaction of its own and keeps
 * the found container through DirtyMap.putLater: a site container found inside an outer transaction that is rolled back
 * is not kept, so its path is no longer found afterwards. A path that names the site by class and name, as callers
 * such as the scm import write it, is looked up in the database and answers that site.
 */
public class DirtyMapTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void pathFoundInARolledBackTransactionIsNotKept() throws Exception {
		String path;
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			ExchangeContainer container = InProcessServer.storeWithDomains("PathCache" + System.nanoTime());
			InProcessServer.setSiteContainer(container);
			path = WTContainerHelper.getPath(WTContainerRef.newWTContainerRef(container));
			assertNotNull(WTContainerHelper.service.getByPath(path));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
		assertNull(WTContainerHelper.service.getByPath(path));
	}

	@Test
	public void siteIsFoundByItsName() throws Exception {
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			ExchangeContainer container = InProcessServer.storeWithDomains("Path Site" + System.nanoTime());
			InProcessServer.setSiteContainer(container);
			assertEquals(PersistenceHelper.getObjectIdentifier(container), WTContainerHelper.service.getByPath("/wt.inf.container.ExchangeContainer=" + container.getName()).getKey());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}
}
