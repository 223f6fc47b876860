package wt.access.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;

/**
 * The agreement service started from wt.services.properties checks agreement version ranges of a stored document
 * in its master's series: a range whose end comes before its start is reported invalid, an ordered one is not; with
 * security labels off agreements stay disabled and the document has no authorization agreements.
 */
public class StandardAgreementServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void reversedVersionRangeIsInvalid() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "AgreementTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, (AdminDomainRef) null, "test", WTContainerRef.newWTContainerRef(container));
			WTDocumentMaster master = WTDocumentMaster.newWTDocumentMaster();
			master.setNumber(name);
			master.setName("agreement");
			master.setSeries(VersionIdentifier.class.getName());
			PersistenceServerHelper.manager.insert(master);
			WTDocument doc = WTDocument.newWTDocument(master);
			try {
				FolderHelper.assignLocation(doc, cabinet);
				VersionControlHelper.setVersionIdentifier(doc, VersionIdentifier.newVersionIdentifier());
				VersionControlHelper.setIterationIdentifier(doc, IterationIdentifier.newIterationIdentifier());
				PersistenceServerHelper.manager.insert(doc);
				ObjectReference ref = ObjectReference.newObjectReference(doc);

				HashMap<ObjectReference, List<String>> ranges = new HashMap<ObjectReference, List<String>>();
				ranges.put(ref, Arrays.asList("C", "A"));
				assertTrue(AgreementHelper.service.findInvalidVersionRanges(ranges).contains(ref));
				ranges.put(ref, Arrays.asList("A", "C"));
				assertTrue(AgreementHelper.service.findInvalidVersionRanges(ranges).isEmpty());

				assertFalse(AgreementHelper.service.isAgreementsEnabled());
				assertEquals(0, AgreementHelper.service.getAuthorizationAgreements(doc).size());
			} finally {
				if (PersistenceHelper.isPersistent(doc))
					PersistenceServerHelper.manager.remove(doc);
				PersistenceServerHelper.manager.remove(master);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
