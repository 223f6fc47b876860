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
import wt.epm.structure.EPMMemberLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTSet;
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
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;

/**
 * Starts the services of wt.services.properties in this JVM and stores a workspace: the baseline
 * service (313) stores its checkpoint and its two config specs, in the container's default domain;
 * the workspace manager (314) finds it among the owner's workspaces of the container (the server
 * side of the EPMPDMStatusCache program builds its cache), adds a CAD document to it and removes it
 * again, populates it with the document and the latest iteration of its required member, and
 * associates the workspace with a client cache and dissociates it again.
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
			EPMDocumentMaster componentMaster = EPMDocumentMaster.newEPMDocumentMaster();
			EPMDocument component = EPMDocument.newEPMDocument();
			EPMMemberLink member = null;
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

				componentMaster.setNumber("C" + number);
				componentMaster.setName("c");
				componentMaster.setCADName("C" + number + ".prt");
				componentMaster.setContainerReference(WTContainerRef.newWTContainerRef(container));
				componentMaster = (EPMDocumentMaster) PersistenceHelper.manager.store(componentMaster);
				component.setMaster(componentMaster);
				VersionControlHelper.setIterationIdentifier(component, IterationIdentifier.newIterationIdentifier());
				component.getIterationInfo().setBranchId(PersistenceHelper.getObjectIdentifier(PersistenceHelper.manager.store(new ControlBranch())).getId());
				WTContainerHelper.setContainer(component, WTContainerRef.newWTContainerRef(container));
				PersistenceServerHelper.manager.insert(component);
				member = EPMMemberLink.newEPMMemberLink(document, componentMaster);
				member.setRequired(true);
				PersistenceServerHelper.manager.insert(member);
				workspace = EPMWorkspaceHelper.manager.populateWorkspace(workspace, documents);
				WTSet populated = EPMWorkspaceHelper.manager.getObjectsInWorkspace(workspace, EPMDocument.class);
				assertTrue(populated.contains(document) && populated.contains(component));
				workspace = EPMWorkspaceHelper.manager.removeFromWorkspace(workspace, new WTArrayList(populated));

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
				if (member != null && PersistenceHelper.isPersistent(member))
					PersistenceServerHelper.manager.remove(member);
				for (EPMDocument each : new EPMDocument[] { document, component })
					if (PersistenceHelper.isPersistent(each))
						PersistenceServerHelper.manager.remove(each);
				for (EPMDocumentMaster each : new EPMDocumentMaster[] { master, componentMaster })
					if (PersistenceHelper.isPersistent(each))
						PersistenceHelper.manager.delete(each);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
