package wt.epm.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMDocumentMaster;
import wt.epm.ReviseOptions;
import wt.epm.build.EPMBuildHistory;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.workspaces.EPMAsStoredConfig;
import wt.epm.workspaces.EPMAsStoredMember;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.epm.workspaces.EPMConfigurationType;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.fc.Persistable;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.UfidMapping;
import wt.vc.ControlBranch;
import wt.util.WTException;

/**
 * The EPM event service (316) is started from wt.services.properties: the workspace check-in's
 * CHECKIN_COMPLETE event reaches its listeners with the checked-in objects, and its delete listener
 * (EPMEventServiceTransactionListener) refuses to delete a CAD document while a part it built stays. Revising a CAD
 * document that owns an as-stored configuration gives its new version a copy of it (NEW_VERSION, through the stored
 * procedure EPMWorkspacePK.CopyEPMAsStoredConfig), owned by the new version, with the same member.
 */
public class EPMStandardEventServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void checkInCompleteReachesListeners() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(EPMEventServiceHelper.service) instanceof EPMStandardEventService);
		Vector received = new Vector();
		ManagerServiceFactory.getDefault().addEventListener(new ServiceEventListenerAdapter("test") {
			public void notifyVetoableEvent(Object event) {
				received.addAll(((EPMEventServiceEvent) event).getCheckedInObjects());
			}
		}, EPMEventServiceEvent.generateEventKey(EPMEventServiceEvent.CHECKIN_COMPLETE));
		Vector checkedIn = new Vector();
		checkedIn.add("doc");
		EPMEventServiceHelper.service.dispatchCheckInCompleteEvent(checkedIn, null);
		assertEquals(checkedIn, received);
	}

	@Test
	public void documentThatBuiltAPartIsNotDeleted() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "EventTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
			List<Persistable> stored = new ArrayList<Persistable>();
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			EPMBuildHistory history = null;
			try {
				EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
				master.setNumber(name);
				master.setName(name);
				master.setCADName(name + ".prt");
				master.setContainerReference(containerRef);
				stored.add(PersistenceHelper.manager.store(master));
				EPMDocument document = EPMDocument.newEPMDocument();
				document.setMaster(master);
				branches.add(InProcessServer.newBranch(document));
				WTContainerHelper.setContainer(document, containerRef);
				FolderHelper.assignLocation(document, cabinet);
				document = (EPMDocument) PersistenceHelper.manager.store(document);
				stored.add(0, document);
				WTPart part = InProcessServer.storePart("EventTest", container, cabinet, branches, stored);
				history = EPMBuildHistory.newEPMBuildHistory(document, part, 1, 1, 2);
				PersistenceServerHelper.manager.insert(history);

				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				try {
					PersistenceHelper.manager.delete(document);
					fail("deleted a document that built a part");
				} catch (WTException expected) {
					assertTrue(expected.getCause() instanceof EPMNonOverrideableConflictException);
				}
				assertEquals(1, PersistenceHelper.manager.navigate(part, EPMBuildHistory.BUILT_BY_ROLE, EPMBuildHistory.class).size());
			} finally {
				if (history != null)
					PersistenceServerHelper.manager.remove(history);
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}

	private static EPMDocument storeDocument(String number, Cabinet cabinet, WTContainerRef containerRef) throws Exception {
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber(number);
		master.setName(number);
		master.setCADName(number + ".prt");
		master.setContainerReference(containerRef);
		EPMDocument document = EPMDocument.newEPMDocument();
		document.setMaster((EPMDocumentMaster) PersistenceHelper.manager.store(master));
		WTContainerHelper.setContainer(document, containerRef);
		FolderHelper.assignLocation(document, cabinet);
		return (EPMDocument) PersistenceHelper.manager.store(document);
	}

	private static QueryResult asStoredMembers(String role, Persistable object) throws Exception {
		QuerySpec members = new QuerySpec(EPMAsStoredMember.class);
		members.appendWhere(new SearchCondition(EPMAsStoredMember.class, role + "ObjectRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(object).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(members);
	}

	@Test
	public void reviseCarriesTheAsStoredConfiguration() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "AsStoredRevise" + System.nanoTime();
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName(name);
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			List<Long> configs = new ArrayList<Long>();
			List<EPMDocument> documents = new ArrayList<EPMDocument>();
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
			try {
				InProcessServer.setSiteContainer(container);
				EPMDocument owner = storeDocument(name + "A", cabinet, containerRef);
				EPMDocument member = storeDocument(name + "B", cabinet, containerRef);
				documents.addAll(Arrays.asList(owner, member));
				EPMAsStoredConfig config = EPMBaselineHelper.service.createEPMAsStoredConfig(EPMConfigurationType.AS_CHECKED_IN,
						new Vector(Arrays.asList(owner)), new Vector(Arrays.asList(member)));
				configs.add(Long.valueOf(PersistenceHelper.getObjectIdentifier(config).getId()));

				WTKeyedMap batch = new WTKeyedHashMap();
				batch.put(owner, new ReviseOptions());
				EPMDocument revised = (EPMDocument) EPMDocumentHelper.service.reviseAll(batch).get(owner);
				documents.add(0, revised);

				QueryResult owned = asStoredMembers("roleB", revised);
				assertEquals(1, owned.size());
				EPMAsStoredMember link = (EPMAsStoredMember) owned.nextElement();
				EPMAsStoredConfig copy = (EPMAsStoredConfig) link.getRoleAObject();
				configs.add(Long.valueOf(PersistenceHelper.getObjectIdentifier(copy).getId()));
				assertTrue(link.isOwner());
				assertTrue(!PersistenceHelper.isEquivalent(config, copy));
				QueryResult copied = asStoredMembers("roleA", copy);
				assertEquals(2, copied.size());
				while (copied.hasMoreElements()) {
					EPMAsStoredMember each = (EPMAsStoredMember) copied.nextElement();
					assertTrue(each.isOwner() ? PersistenceHelper.isEquivalent(revised, each.getRoleBObject())
							: PersistenceHelper.isEquivalent(member, each.getRoleBObject()));
				}
				assertEquals(2, asStoredMembers("roleA", config).size());
			} finally {
				InProcessServer.setSiteContainer(null);
				for (Long id : configs) {
					QuerySpec spec = new QuerySpec(EPMAsStoredConfig.class);
					spec.appendWhere(new SearchCondition(EPMAsStoredConfig.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL, id), new int[] { 0 });
					for (QueryResult found = PersistenceHelper.manager.find(spec); found.hasMoreElements();) {
						Persistable each = (Persistable) found.nextElement();
						for (QueryResult links = asStoredMembers("roleA", each); links.hasMoreElements();)
							PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
						PersistenceServerHelper.manager.remove(each);
					}
				}
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (EPMDocument document : documents) {
					PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(document)));
					InProcessServer.removeBranch(document.getIterationInfo().getBranchId());
				}
				for (EPMDocument document : documents.subList(documents.size() - 2, documents.size()))
					PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(document.getMaster())));
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
				Persistable organization = container.getOrganizationReference().getObject();
				QuerySpec mappings = new QuerySpec(UfidMapping.class);
				mappings.appendWhere(new SearchCondition(UfidMapping.class, UfidMapping.OBJECT_REFERENCE + ".key.id", SearchCondition.EQUAL,
						Long.valueOf(PersistenceHelper.getObjectIdentifier(organization).getId())), new int[] { 0 });
				for (QueryResult found = PersistenceHelper.manager.find(mappings); found.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
				PersistenceServerHelper.manager.remove(organization);
			}
		}
	}
}
