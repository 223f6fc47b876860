package wt.epm.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;

import wt.InProcessServer;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.EPMGhostResolver;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.ndi.EPMDerivedRepNeutralData;
import wt.epm.ndi.EPMDocumentNeutralData;
import wt.epm.ndi.EPMNDBoxExtents;
import wt.epm.ndi.EPMNDChoiceAssignment;
import wt.epm.ndi.EPMNDDerivedRepSet;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDFamilyTable;
import wt.epm.ndi.EPMNDReferenceControl;
import wt.epm.ndi.EPMNDSoftType;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.generic.GenericType;
import wt.iba.value.IBAHolderReference;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.part.WTPartConfigSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.Iterated;

/**
 * Starts the services of wt.services.properties in this JVM; the upload manager (307) uploads the neutral data of a
 * new CAD part into a workspace: the upload creates the document from its neutral data and stores it. Its listeners
 * delete a document's parameter data with the document.
 */
public class EPMStandardUploadManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void uploadsNewDocument() throws Exception {
		EPMUploadManager manager = ServiceFactory.getService(EPMUploadManager.class);
		assertTrue(ServiceFactory.getManagerImpl(manager) instanceof EPMStandardUploadManager);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "UploadTest" + System.nanoTime();
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName(name);
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			List<ObjectIdentifier> types = new ArrayList<ObjectIdentifier>();
			Cabinet cabinet = null;
			EPMWorkspace workspace = null;
			EPMDocument document = null;
			try {
				InProcessServer.setSiteContainer(container);
				cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
				container.setDefaultCabinet(cabinet);
				container = (ExchangeContainer) PersistenceHelper.manager.modify(container);
				TypeDefinitionReadView root = TypeDefinitionServiceHelper.service.createTypeDef(
						new TypeDefinitionReadView(EPMDocument.class.getName(), false, containerRef, null, null, null, null, false, true).getWritableView());
				types.add(root.getOid());
				types.add(TypeDefinitionServiceHelper.service.createTypeDef(new TypeDefinitionReadView("org.test" + System.nanoTime() + ".DefaultEPMDocument",
						false, containerRef, root.getOid(), null, null, null, false, true).getWritableView()).getOid());
				Cabinet workspaceCabinet = FolderHelper.service.createCabinet(name + "ws", container.getDefaultDomainReference(), "test", containerRef);
				workspace = (EPMWorkspace) PersistenceHelper.manager.store(EPMWorkspace.newEPMWorkspace(name, SessionHelper.manager.getPrincipal(), workspaceCabinet,
						WTPartConfigSpec.newWTPartConfigSpec(), EPMDocConfigSpec.newEPMDocConfigSpec(), container));
				String cadName = name.toLowerCase() + ".prt";

				Cache cache = (Cache) manager.upload(workspace, new NeutralData(new NDDocument("N" + name, "part", cadName)));

				document = cache.getCacheDocumentByCADName(cadName).getDocument();
				assertTrue(PersistenceHelper.isPersistent(document));
				QueryResult found = find(document);
				assertEquals(1, found.size());
				EPMDocument stored = (EPMDocument) found.nextElement();
				assertEquals(cadName, stored.getCADName());
				assertEquals(("N" + name).toUpperCase(), stored.getNumber());
				assertEquals(EPMDocumentType.toEPMDocumentType("CADCOMPONENT"), stored.getDocType());
			}
			finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (document != null && PersistenceHelper.isPersistent(document))
					InProcessServer.removeWithBranch(document);
				if (workspace != null && PersistenceHelper.isPersistent(workspace)) {
					workspace = (EPMWorkspace) PersistenceHelper.manager.refresh(workspace);
					for (Persistable p : new Persistable[] { workspace, workspace.getCheckpoint(), workspace.getCheckpoint().getMaster(),
							workspace.getPartConfigSpec(), workspace.getDocConfigSpec() })
						if (find(p).size() > 0)
							PersistenceHelper.manager.delete(p);
				}
				for (int i = types.size() - 1; i >= 0; i--)
					deleteIterated((Iterated) PersistenceHelper.manager.refresh(types.get(i)));
				container = (ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container));
				if (cabinet != null) {
					container.setDefaultCabinet(null);
					container = (ExchangeContainer) PersistenceHelper.manager.modify(container);
					PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(cabinet)));
				}
				InProcessServer.setSiteContainer(null);
				WTPrincipalReference organization = container.getOrganizationReference();
				InProcessServer.deleteWithDomains(container);
				PersistenceServerHelper.manager.remove(organization.getObject());
			}
		}
	}

	@Test
	public void deletingDocumentDeletesItsParameterData() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "UploadTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
			EPMDocument document = EPMDocument.newEPMDocument();
			try {
				master.setNumber("N" + name);
				master.setName("n");
				master.setCADName(name.toLowerCase() + ".prt");
				master.setContainerReference(WTContainerRef.newWTContainerRef(container));
				master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
				document.setMaster(master);
				WTContainerHelper.setContainer(document, WTContainerRef.newWTContainerRef(container));
				PersistenceServerHelper.manager.insert(document);
				EPMParameterMap parameterMap = (EPMParameterMap) PersistenceHelper.manager.store(
						EPMParameterMap.newEPMParameterMap(IBAHolderReference.newIBAHolderReference(document), null, "LENGTH"));
				assertEquals(1, find(parameterMap).size());

				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				PersistenceHelper.manager.delete(document);
				document = null;

				assertEquals(0, find(parameterMap).size());
			}
			finally {
				MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
				if (document != null && PersistenceHelper.isPersistent(document))
					PersistenceServerHelper.manager.remove(document);
				if (PersistenceHelper.isPersistent(master))
					PersistenceHelper.manager.delete(master);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static QueryResult find(Persistable p) throws Exception {
		QuerySpec spec = new QuerySpec(p.getClass());
		spec.appendWhere(new SearchCondition(p.getClass(), "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(p).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}

	/** Deletes the type definition, its master, its folder membership and its control branch. */
	private static void deleteIterated(Iterated iteration) throws Exception {
		long branch = iteration.getBranchIdentifier();
		Persistable master = (Persistable) iteration.getMaster();
		PersistenceHelper.manager.delete(iteration);
		PersistenceHelper.manager.delete(master);
		InProcessServer.removeBranch(branch);
	}

	private static class NeutralData implements EPMDocumentNeutralData, EPMDerivedRepNeutralData {

		private final Collection documents;

		NeutralData(EPMNDDocument document) {
			documents = Collections.singletonList(document);
		}

		public Collection getDocuments() {
			return documents;
		}

		public Collection<EPMNDFamilyTable> getFamilyTables() {
			return Collections.emptyList();
		}

		public EPMGhostResolver.EPMGhostResolverDelegate getGhostResolverDelegate() {
			return null;
		}

		public Collection<EPMNDDerivedRepSet> getDerivedRepresentationSets() {
			return Collections.emptyList();
		}
	}

	private static class NDDocument implements EPMNDDocument {

		private final String number;
		private final String name;
		private final String cadName;

		NDDocument(String number, String name, String cadName) {
			this.number = number;
			this.name = name;
			this.cadName = cadName;
		}

		public Collection getAlternateRepresentations() {
			return new ArrayList();
		}

		public Collection getAttributes() {
			return new ArrayList();
		}

		public EPMNDBoxExtents getBoxExtents() {
			return null;
		}

		public String getCadName() {
			return cadName;
		}

		public Collection<EPMNDChoiceAssignment> getChoiceAssignments() {
			return new ArrayList();
		}

		public int getDbKeySize() {
			return 0;
		}

		public Collection getDependencies() {
			return new ArrayList();
		}

		public GenericType getGenericType() {
			return GenericType.STANDARD;
		}

		public String getGlobalId() {
			return null;
		}

		public Double getLengthScale() {
			return null;
		}

		public ObjectIdentifier getMasterObjectId() {
			return null;
		}

		public Integer getMaximumAllowed() {
			return null;
		}

		public Integer getMinimumRequired() {
			return null;
		}

		public Collection getModelItemDependencies() {
			return new ArrayList();
		}

		public Collection getModelItems() {
			return new ArrayList();
		}

		public String getName() {
			return name;
		}

		public String getNumber() {
			return number;
		}

		public ObjectIdentifier getObjectId() {
			return null;
		}

		public WTOrganization getOrganization() {
			return null;
		}

		public EPMNDReferenceControl getReferenceControl() {
			return null;
		}

		public EPMNDSoftType getSoftType() {
			return null;
		}

		public EPMDocSubType getSubType() {
			return null;
		}

		public EPMDocumentType getType() {
			return EPMDocumentType.toEPMDocumentType("CADCOMPONENT");
		}

		public String getVersion() {
			return null;
		}

		public boolean isCollapsible() {
			return false;
		}

		public boolean isDerived() {
			return false;
		}

		public boolean isPlaceHolder() {
			return false;
		}
	}
}
