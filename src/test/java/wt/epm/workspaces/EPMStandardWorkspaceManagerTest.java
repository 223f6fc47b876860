package wt.epm.workspaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.part.WTPartConfigSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and stores a workspace: the baseline
 * service (313) stores its checkpoint and its two config specs, in the container's default domain;
 * the workspace manager (314) finds it among the owner's workspaces of the container (the server
 * side of the EPMPDMStatusCache program builds its cache), adds a CAD document to it and removes it
 * again, and associates the workspace with a client cache and dissociates it again.
 */
public class EPMStandardWorkspaceManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static QueryResult find(Persistable p) throws Exception {
		QuerySpec spec = new QuerySpec(p.getClass());
		spec.appendWhere(new SearchCondition(p.getClass(), "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(p).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}

	@Test
	public void createsAndUsesWorkspace() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(EPMWorkspaceHelper.manager) instanceof EPMStandardWorkspaceManager);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPrincipal user = SessionHelper.manager.getPrincipal();
			ExchangeContainer container = InProcessServer.storeWithDomains("WorkspaceTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("WorkspaceTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			EPMWorkspace workspace = EPMWorkspace.newEPMWorkspace("WorkspaceTest" + System.nanoTime(), user, cabinet, WTPartConfigSpec.newWTPartConfigSpec(),
					EPMDocConfigSpec.newEPMDocConfigSpec(), container);
			String number = "N" + System.nanoTime();
			EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
			EPMDocument document = EPMDocument.newEPMDocument();
			try {
				workspace = (EPMWorkspace) PersistenceHelper.manager.store(workspace);
				workspace = (EPMWorkspace) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(workspace));
				assertTrue(PersistenceHelper.isPersistent(workspace.getCheckpoint()));
				assertEquals(container.getDefaultDomainReference(), workspace.getPartConfigSpec().getDomainRef());
				assertEquals(container.getDefaultDomainReference(), workspace.getDocConfigSpec().getDomainRef());

				assertTrue(EPMWorkspaceHelper.manager.getWorkspaces(user, WTContainerRef.newWTContainerRef(container)).contains(workspace));
				EPMPDMStatusCache.Server.run(workspace);
				master.setNumber(number);
				master.setName("n");
				master.setCADName(number + ".prt");
				master.setContainerReference(WTContainerRef.newWTContainerRef(container));
				master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
				document.setMaster(master);
				WTContainerHelper.setContainer(document, WTContainerRef.newWTContainerRef(container));
				PersistenceServerHelper.manager.insert(document);
				WTArrayList documents = new WTArrayList();
				documents.add(document);
				workspace = EPMWorkspaceHelper.manager.addToWorkspace(workspace, documents);
				assertTrue(EPMWorkspaceHelper.manager.getObjectsInWorkspace(workspace, EPMDocument.class).contains(document));
				workspace = EPMWorkspaceHelper.manager.removeFromWorkspace(workspace, documents);
				assertTrue(EPMWorkspaceHelper.manager.getObjectsInWorkspace(workspace, EPMDocument.class).isEmpty());

				workspace = EPMWorkspaceHelper.manager.associateClientCache(workspace, "cache1");
				assertEquals("cache1", ((EPMWorkspace) PersistenceHelper.manager.refresh(workspace)).getActiveClientCache());
				assertTrue(EPMWorkspaceHelper.manager.getClientCacheState(workspace).isEmpty());
				workspace = EPMWorkspaceHelper.manager.dissociateClientCache(workspace);
				assertFalse(((EPMWorkspace) PersistenceHelper.manager.refresh(workspace)).hasClientCache());
			} finally {
				Persistable[] stored = { workspace, workspace.getCheckpoint(), workspace.getCheckpoint().getMaster(), workspace.getPartConfigSpec(),
						workspace.getDocConfigSpec(), cabinet };
				for (Persistable p : stored)
					if (PersistenceHelper.isPersistent(p) && find(p).size() > 0)
						PersistenceHelper.manager.delete(p);
				if (PersistenceHelper.isPersistent(document))
					PersistenceServerHelper.manager.remove(document);
				if (PersistenceHelper.isPersistent(master))
					PersistenceHelper.manager.delete(master);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
