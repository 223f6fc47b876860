package wt.inf.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlServerHelper;
import wt.access.AdHocAccessKey;
import wt.access.WTAclEntry;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and shares a stored document of one
 * container to another through DataSharingHelper.service: the object share's map is found for the
 * target only, lists the document among its target folder's shared contents and gives the target's
 * administrators the document's sharing entries, which go with the share; then its version is shared.
 */
public class StandardDataSharingServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void sharesADocumentToAnotherContainerUntilRemoved() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "ShareTest" + System.nanoTime();
			ExchangeContainer source = newContainer(name + "source");
			ExchangeContainer target = newContainer(name + "target");
			WTContainerRef sourceRef = WTContainerRef.newWTContainerRef(source);
			WTContainerRef targetRef = WTContainerRef.newWTContainerRef(target);
			long targetId = PersistenceHelper.getObjectIdentifier(target).getId();
			Cabinet cabinet = FolderHelper.service.createCabinet(name, source.getDefaultDomainReference(), "test", sourceRef);
			Cabinet shared = FolderHelper.service.createCabinet(name + "shared", target.getDefaultDomainReference(), "test", targetRef);
			WTDocument document = null;
			try {
				Map<String, String> form = new HashMap<String, String>();
				form.put("Number", "sh" + System.nanoTime());
				form.put("Name", "shared");
				form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
				document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
				WTHashSet documents = new WTHashSet();
				documents.add(document);

				assertEquals(1, DataSharingHelper.service.createShares(documents, targetRef, null, ShareKind.OBJECT, null, false, false).size());
				document = (WTDocument) PersistenceHelper.manager.refresh(document);
				assertTrue(DataSharingHelper.service.isSharedTo(document, targetRef));
				assertFalse(DataSharingHelper.service.isSharedTo(document, sourceRef));
				QueryResult maps = DataSharingHelper.service.getObjectMaps(document, targetRef, 0);
				assertEquals(1, maps.size());
				SharedContainerMap map = (SharedContainerMap) maps.nextElement();
				assertEquals(ShareKind.OBJECT, map.getShareKind());
				assertEquals(sourceRef, map.getSourceContainerRef());
				assertFalse(AccessControlServerHelper.manager.getAdHocEntries(document, AdHocAccessKey.WNC_SHARING, targetId).isEmpty());
				map.setTargetFolderRef(ObjectReference.newObjectReference(shared));
				PersistenceServerHelper.manager.update(map);
				assertTrue(DataSharingHelper.service.getSharedFolderContents(shared, null, new Class[] { WTDocument.class }).contains(document));

				WTHashSet shares = new WTHashSet();
				shares.add(map);
				DataSharingHelper.service.removeShares(shares);
				document = (WTDocument) PersistenceHelper.manager.refresh(document);
				assertFalse(DataSharingHelper.service.isSharedTo(document, targetRef));
				assertTrue(AccessControlServerHelper.manager.getAdHocEntries(document, AdHocAccessKey.WNC_SHARING, targetId).isEmpty());

				DataSharingHelper.service.createShares(documents, targetRef, null, ShareKind.VERSION, null, false, false);
				maps = DataSharingHelper.service.getObjectMaps(document, targetRef, 0);
				assertEquals(1, maps.size());
				assertEquals(ShareKind.VERSION, ((SharedContainerMap) maps.nextElement()).getShareKind());
				assertTrue(DataSharingHelper.service.isSharedTo(document, targetRef));
			} finally {
				QuerySpec maps = new QuerySpec(SharedContainerMap.class);
				maps.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key.id", SearchCondition.EQUAL,
						Long.valueOf(PersistenceHelper.getObjectIdentifier(target).getId())), new int[] { 0 });
				for (QueryResult found = PersistenceHelper.manager.find(maps); found.hasMoreElements();)
					removeWithEntries((Persistable) found.nextElement());
				if (document != null) {
					removeWithEntries(document);
					PersistenceServerHelper.manager.remove(document.getMaster());
					InProcessServer.removeBranch(document.getIterationInfo().getBranchId());
				}
				PersistenceHelper.manager.delete(shared);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(target);
				InProcessServer.deleteWithDomains(source);
			}
		}
	}

	private static void removeWithEntries(Persistable object) throws Exception {
		QuerySpec entries = new QuerySpec(WTAclEntry.class);
		entries.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(object).getId())), new int[] { 0 });
		for (QueryResult found = PersistenceHelper.manager.find(entries); found.hasMoreElements();)
			PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
		PersistenceServerHelper.manager.remove(object);
	}

	private static ExchangeContainer newContainer(String name) throws Exception {
		ExchangeContainer container = ExchangeContainer.newExchangeContainer();
		container.setName(name);
		container.setSharingEnabled(true);
		container.getContainerInfo().setAdministratorsRef(SessionHelper.manager.getPrincipalReference());
		return InProcessServer.storeWithDomains(container);
	}
}
