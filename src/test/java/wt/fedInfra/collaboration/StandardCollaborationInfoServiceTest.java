package wt.fedInfra.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogateMaster;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does and, through
 * CollaborationInfoHelper.service, stores and finds the collaboration info of a local object that
 * is not federatable.
 */
public class StandardCollaborationInfoServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static CollaborationInfo info(RepositoryType type) throws Exception {
		CollaborationInfo info = new CollaborationInfo();
		info.setRepositoryType(type);
		info.setRepositoryID("guid-remote|remote.example");
		info.setRemoteID("remote-1");
		info.setUpdateCount(1);
		return info;
	}

	@Test
	public void storesLastKnownInfoAndRefusesOwningInfoOfANonFederatableObject() throws Exception {
		AccessControlSurrogateMaster local = (AccessControlSurrogateMaster) PersistenceHelper.manager
				.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		ObjectReference ref = ObjectReference.newObjectReference(local);
		CollaborationInfo found = null;
		try {
			CollaborationInfoHelper.service.storeCollaborationInfo(info(RepositoryType.LAST_KNOWN_REPOSITORY), ref);
			found = CollaborationInfoHelper.service.getCollaborationInfo(ref, RepositoryType.LAST_KNOWN_REPOSITORY);
			assertNotNull(found);
			assertEquals("remote-1", found.getRemoteID());
			assertEquals(ref.getObjectId(), found.getLocalObjectReference().getObjectId());
			assertNull(CollaborationInfoHelper.service.getCollaborationInfo(ref, RepositoryType.BIRTH_REPOSITORY));
			try {
				CollaborationInfoHelper.service.storeCollaborationInfo(info(RepositoryType.OWNING_REPOSITORY), ref);
				fail("an owning info of a non-federatable object was stored");
			}
			catch (WTException expected) {
				assertTrue(expected.getLocalizedMessage().contains("federatable objects only"));
			}
		}
		finally {
			if (found != null)
				PersistenceHelper.manager.delete(found);
			PersistenceHelper.manager.delete(local);
		}
	}
}
