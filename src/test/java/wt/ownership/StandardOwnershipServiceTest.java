package wt.ownership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.content.HttpContentOperation;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.org.WTPrincipal;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * The ownership service (403) gives an object the session's principal as owner before it is stored, and releases and
 * assigns the owner of a stored object in the database.
 */
public class StandardOwnershipServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void takesReleasesAndAssignsTheOwner() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			WTPrincipal me = SessionHelper.manager.getPrincipal();
			HttpContentOperation operation = HttpContentOperation.newHttpContentOperation();
			OwnershipHelper.service.takeOwnership(operation);
			operation = (HttpContentOperation) PersistenceHelper.manager.store(operation);
			try {
				assertEquals(me, OwnershipHelper.getOwner((Ownable) PersistenceHelper.manager.refresh(operation)));
				OwnershipHelper.service.releaseOwnership(operation);
				assertFalse(OwnershipHelper.isOwned((Ownable) PersistenceHelper.manager.refresh(operation)));
				WTCollection objects = new WTArrayList();
				objects.add(operation);
				OwnershipHelper.service.assignOwnership(objects, me);
				assertEquals(me, OwnershipHelper.getOwner((Ownable) PersistenceHelper.manager.refresh(operation)));
			}
			finally {
				PersistenceHelper.manager.delete(operation);
			}
		}
	}
}
