package wt.changeAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.change2.ChangeAction;
import wt.fc.PersistenceHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and keeps the candidate links of a change action to a
 * part master through ChangeActionHelper.service: a link is found by its intent, moves to another intent and is
 * deleted.
 */
public class StandardChangeActionServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void candidateLinksFollowTheirIntent() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(ChangeActionHelper.service) instanceof StandardChangeActionService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart("CA" + System.nanoTime(), "ca").getMaster());
			ChangeAction action = (ChangeAction) PersistenceHelper.manager.store(ChangeAction.newChangeAction());
			try {
				ChangeActionHelper.service.createCandidateLink(action, master, ChangeActionIntent.CANDIDATE);
				assertEquals(1, ChangeActionHelper.service.getCandidateLinks(action, master, ChangeActionIntent.CANDIDATE).size());
				assertEquals(0, ChangeActionHelper.service.getCandidateLinks(action, master, ChangeActionIntent.FULFILL).size());
				ChangeActionHelper.service.setCandidateLinksIntent(action, master, ChangeActionIntent.FULFILL);
				assertEquals(0, ChangeActionHelper.service.getCandidateLinks(action, master, ChangeActionIntent.CANDIDATE).size());
				assertEquals(1, ChangeActionHelper.service.getCandidateLinks(action, null, ChangeActionIntent.FULFILL).size());
			} finally {
				ChangeActionHelper.service.deleteCandidateLinks(action, master);
				assertEquals(0, ChangeActionHelper.service.getCandidateLinks(action, master, null).size());
				PersistenceHelper.manager.delete(action);
				PersistenceHelper.manager.delete(master);
			}
		}
	}
}
