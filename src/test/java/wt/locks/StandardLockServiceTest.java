package wt.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.inf.container.ExchangeContainer;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.viewmarkup.WTMarkUp;

/**
 * Locks a stored mark-up through LockHelper.service (service 110): the session principal becomes its locker, a second
 * lock is refused, and unlock releases it.
 */
public class StandardLockServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void locksOnceAndUnlocks() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("LockTest" + System.nanoTime());
			WTMarkUp markUp = WTMarkUp.newWTMarkUp("LockTest" + System.nanoTime());
			markUp.setDomainRef(container.getDefaultDomainReference());
			try {
				markUp = (WTMarkUp) PersistenceHelper.manager.store(markUp);
				markUp = (WTMarkUp) LockHelper.service.lock(markUp);
				assertTrue(LockHelper.isLocked(markUp));
				assertEquals(SessionHelper.manager.getPrincipal(), LockHelper.getLocker(markUp));
				try {
					LockHelper.service.lock(markUp);
					fail("a locked mark-up was locked again");
				} catch (LockException expected) {
				}
				markUp = (WTMarkUp) LockHelper.service.unlock(markUp);
				assertFalse(LockHelper.isLocked((WTMarkUp) PersistenceHelper.manager.refresh(markUp)));
			} finally {
				if (PersistenceHelper.isPersistent(markUp))
					PersistenceHelper.manager.delete(markUp);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
