package wt.lifecycle;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.inf.library.WTLibrary;
import wt.session.SessionContext;

/**
 * Runs the container listing of RemoveAdhocACLEntries' server side in this JVM (services started as a method server
 * does): its own SQL over the IDA2A2 column of the WTLibrary table lists a stored library.
 */
public class RemoveAdhocACLEntriesTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void storedLibraryIsListed() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			WTLibrary library = new WTLibrary();
			PersistenceServerHelper.manager.insert(library);
			try {
				String id = Long.toString(PersistenceHelper.getObjectIdentifier(library).getId());
				assertTrue(RemoveAdhocACLEntries.Server.getContainerListItem("WTLibrary").contains(id));
			} finally {
				PersistenceServerHelper.manager.remove(library);
			}
		}
	}
}
