package wt.lifecycle.history;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogate;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.lifecycle.Criterion;
import wt.lifecycle.CriterionHistory;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleSignature;
import wt.lifecycle.ObjectHistory;
import wt.lifecycle.SignatureHistory;
import wt.lifecycle.State;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Requests the life cycle history page of a stored object through the HTTP gateway's
 * wt.enterprise.URLProcessor/URLTemplateAction with action=lchistory: the page lists the object's history entry with its signature and criterion rows.
 */
public class HistoryProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void gatewayServesHistoryPage() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			AccessControlSurrogate object = (AccessControlSurrogate) PersistenceHelper.manager.store(AccessControlSurrogate.newAccessControlSurrogate());
			LifeCycleHistory history = LifeCycleHistory.newLifeCycleHistory();
			ObjectHistory link = null;
			LifeCycleSignature signature = LifeCycleSignature.newLifeCycleSignature();
			Criterion criterion = Criterion.newCriterion();
			SignatureHistory signed = null;
			CriterionHistory criterionLink = null;
			try {
				history.setAction("Enter_Phase");
				history.setActorName("historyTestActor");
				history.setLifeCycleName("History test life cycle");
				history.setState(State.RELEASED);
				history.setPhaseName("History test phase");
				history = (LifeCycleHistory) PersistenceHelper.manager.store(history);
				link = (ObjectHistory) PersistenceHelper.manager.store(ObjectHistory.newObjectHistory(object, history));
				signature.setSignerName("historyTestSigner");
				signature.setComments("historyTestComment");
				signed = (SignatureHistory) PersistenceHelper.manager.store(SignatureHistory.newSignatureHistory(history,
						(LifeCycleSignature) PersistenceHelper.manager.store(signature)));
				criterion.setAssertion("historyTestAssertion");
				criterionLink = (CriterionHistory) PersistenceHelper.manager.store(CriterionHistory.newCriterionHistory(history,
						(Criterion) PersistenceHelper.manager.store(criterion)));

				String answer = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/URLTemplateAction",
						"action=lchistory&oid=" + URLEncoder.encode(new ReferenceFactory().getReferenceString(object), "UTF-8"));
				assertTrue(answer, answer.startsWith("Status: 200"));
				assertTrue(answer, answer.contains("historyTestActor"));
				assertTrue(answer, answer.contains("History test phase"));
				assertTrue(answer, answer.contains("Enter Phase"));
				assertTrue(answer, answer.contains("historyTestSigner") && answer.contains("historyTestComment"));
				assertTrue(answer, answer.contains("historyTestAssertion"));
			} finally {
				for (Persistable each : new Persistable[] { signed, signature, criterionLink, criterion })
					if (each != null && PersistenceHelper.isPersistent(each))
						PersistenceHelper.manager.delete(each);
				if (link != null)
					PersistenceHelper.manager.delete(link);
				if (PersistenceHelper.isPersistent(history))
					PersistenceHelper.manager.delete(history);
				PersistenceHelper.manager.delete(object);
			}
		}
	}
}
