package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.doc.WTDocumentMaster;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A part's references edited in a frame reach the store when the frame is saved: added documents get a reference
 * link, removed ones lose theirs, and a document added and removed again in the same frame never gets one.
 */
public class ReferencesListTest {

	@Test
	public void savesTheReferencesChangedInAFrame() throws Exception {
		InProcessServer.start();
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("References" + System.nanoTime());
			WTContainerRef context = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test", context);
			WTPart part = WTPart.newWTPart("REF" + System.nanoTime(), "frame");
			WTContainerHelper.setContainer(part, context);
			FolderHelper.assignLocation(part, cabinet);
			part = (WTPart) PersistenceHelper.manager.store(part);
			DocumentItem spec = new DocumentItem(storeMaster("SPEC" + System.nanoTime()));
			DocumentItem draft = new DocumentItem(storeMaster("DRAFT" + System.nanoTime()));

			ReferencesList references = new ReferencesList(new PartItem(part));
			references.startFrame();
			references.addElementDoc(spec);
			references.addElementDoc(draft);
			references.removeElementAt(draft.getIdentity());
			assertTrue(references.saveFrame());
			assertEquals(1, PartHelper.getReferences(part).length);
			assertEquals(spec.getNumber(), PartHelper.getReferences(part)[0].getReferences().getNumber());

			references = new ReferencesList(new PartItem(part));
			assertEquals(1, references.size());
			references.startFrame();
			references.removeElementAt(spec.getIdentity());
			references.saveFrame();
			assertEquals(0, PartHelper.getReferences(part).length);
		}
		finally {
			transaction.rollback();
			InProcessServer.stop();
		}
	}

	private static WTDocumentMaster storeMaster(String number) throws Exception {
		WTDocumentMaster master = WTDocumentMaster.newWTDocumentMaster();
		master.setNumber(number);
		master.setName(number.toLowerCase());
		return (WTDocumentMaster) PersistenceHelper.manager.store(master);
	}
}
