package wt.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.series.MultilevelSeries;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A version is revisable only while its next version does not exist, a new version of it then takes the next
 * free label, and each one-off version of a version gets the next free one-off number; the versions of a master
 * come newest first.
 */
public class OneOffVersionTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static WTDocument insert(WTDocumentMaster master, Cabinet cabinet, VersionIdentifier versionId, List<Persistable> stored) throws Exception {
		WTDocument doc = WTDocument.newWTDocument(master);
		FolderHelper.assignLocation(doc, cabinet);
		VersionControlHelper.setVersionIdentifier(doc, versionId);
		VersionControlHelper.setIterationIdentifier(doc, IterationIdentifier.newIterationIdentifier());
		PersistenceServerHelper.manager.insert(doc);
		stored.add(0, doc);
		return doc;
	}

	@Test
	public void revisableUntilNextVersionAndOneOffsNumbered() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			List<Persistable> stored = new ArrayList<Persistable>();
			ExchangeContainer container = InProcessServer.storeWithDomains("OneOffTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("OneOffTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			WTDocumentMaster master = WTDocumentMaster.newWTDocumentMaster();
			master.setNumber("OneOff" + System.nanoTime());
			master.setName("one-off");
			PersistenceServerHelper.manager.insert(master);
			try {
				WTDocument first = insert(master, cabinet, VersionIdentifier.newVersionIdentifier(), stored);
				assertTrue(VersionControlHelper.service.isRevisable(first, false));
				MultilevelSeries next = VersionControlHelper.getVersionIdentifier(first).getSeries();
				next.increment();
				insert(master, cabinet, VersionIdentifier.newVersionIdentifier(next), stored);
				assertFalse(VersionControlHelper.service.isRevisable(first, false));
				List<String> labels = new ArrayList<String>();
				for (QueryResult versions = VersionControlHelper.service.allVersionsOf(master); versions.hasMoreElements();)
					labels.add(VersionControlHelper.getVersionIdentifier((Versioned) versions.nextElement()).getValue());
				assertEquals(List.of("B", "A"), labels);
				assertEquals("C", VersionControlHelper.getVersionIdentifier(VersionControlHelper.service.newVersion(first)).getValue());

				OneOffVersioned oneOff = VersionControlHelper.service.newOneOffVersion(first);
				assertEquals(VersionControlHelper.getVersionIdentifier(first).getValue(), VersionControlHelper.getVersionIdentifier(oneOff).getValue());
				PersistenceServerHelper.manager.insert(oneOff);
				stored.add(0, oneOff);
				OneOffVersioned second = VersionControlHelper.service.newOneOffVersion(first);
				assertFalse(oneOff.getOneOffVersionIdentifier().getValue().equals(second.getOneOffVersionIdentifier().getValue()));
			} finally {
				for (Persistable object : stored)
					PersistenceServerHelper.manager.remove(object);
				PersistenceServerHelper.manager.remove(master);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
