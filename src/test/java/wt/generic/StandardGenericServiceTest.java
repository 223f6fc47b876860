package wt.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.baseline.ManagedBaseline;

/**
 * Starts the services as a method server does and links a baseline to a CAD document as its default: the generic
 * service (140) answers that baseline for the document, and none for a document without one.
 */
public class StandardGenericServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void defaultBaselineOfADocument() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			EPMDocument[] documents = { EPMDocument.newEPMDocument(), EPMDocument.newEPMDocument() };
			for (EPMDocument document : documents)
				PersistenceServerHelper.manager.insert(document);
			ManagedBaseline baseline = new ManagedBaseline();
			PersistenceServerHelper.manager.insert(baseline);
			DefaultBaselineLink link = DefaultBaselineLink.newDefaultBaselineLink(baseline, documents[0]);
			PersistenceServerHelper.manager.insert(link);
			try {
				assertEquals(PersistenceHelper.getObjectIdentifier(baseline), PersistenceHelper.getObjectIdentifier(GenericHelper.service.getDefaultBaseline(documents[0])));
				assertNull(GenericHelper.service.getDefaultBaseline(documents[1]));
			}
			finally {
				PersistenceServerHelper.manager.remove(link);
				PersistenceServerHelper.manager.remove(baseline);
				for (EPMDocument document : documents)
					PersistenceServerHelper.manager.remove(document);
			}
		}
	}
}
