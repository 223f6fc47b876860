package wt.epm.navigator.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.build.BuildSource;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildRule;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.workspaces.EPMAsStoredConfig;
import wt.epm.workspaces.EPMAsStoredMember;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;

/**
 * The associations the UI shows between parts and CAD documents (UIRelationships): the model that
 * builds the part (active, both ways) and, calculated, the drawing that references the model; both
 * latest and not yet in an as-stored configuration, the drawing could be compatible; where contexts
 * create no as-stored configurations, only a drawing whose as-stored configuration holds the model.
 * Each in one transaction, rolled back.
 */
public class UIRelationshipsTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void partsAndDocumentsAssociateThroughBuildRulesAndDrawings() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("AssocTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("AssocTest" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
			EPMDocument model = storeDocument(cabinet, containerRef, null);
			EPMDocument drawing = storeDocument(cabinet, containerRef, null);
			WTPart part = storePart(cabinet, containerRef);
			PersistenceServerHelper.manager.insert(EPMBuildRule.newEPMBuildRule(model, part, 7));
			EPMReferenceLink reference = EPMReferenceLink.newEPMReferenceLink(drawing, (EPMDocumentMaster) model.getMaster(), "model", 1);
			reference.setReferenceType(EPMReferenceType.toEPMReferenceType("DRAWING"));
			PersistenceServerHelper.manager.insert(reference);

			WTHashSet active = EPMNavigateHelper.navigate(part, UIRelationships.newAssociatedCADDocs(true), CollectItem.OTHERSIDE).getResults(new WTHashSet());
			assertEquals(1, active.size());
			assertTrue(active.contains(model));

			WTHashSet calculated = EPMNavigateHelper.navigate(part, UIRelationships.newAssociatedCADDocs(false), CollectItem.OTHERSIDE).getResults(new WTHashSet());
			assertEquals(1, calculated.size());
			assertTrue(calculated.contains(drawing));

			WTHashSet parts = EPMNavigateHelper.navigate(model, UIRelationships.newActiveAssociatedParts(), CollectItem.OTHERSIDE).getResults(new WTHashSet());
			assertEquals(1, parts.size());
			assertTrue(parts.contains(part));
			assertEquals(1, EPMNavigateHelper.navigate(model, new BuildRules(BuildSource.class, WTPart.class), CollectItem.OTHERSIDE).getRawResults().size());
		} finally {
			transaction.rollback();
		}
	}

	@Test
	public void onlyDrawingsMatchedThroughAsStoredConfigurationsWhereNoneAreCreated() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			PersistenceHelper.manager.store(PreferenceDefinition.newPreferenceDefinition("epm.createAsStored", "true", String.class));
			PreferenceHelper.service.setValue("epm.createAsStored", "WINDCHILL", "false", Boolean.FALSE);
			ExchangeContainer container = InProcessServer.storeWithDomains("AssocTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("AssocTest" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
			EPMDocument model = storeDocument(cabinet, containerRef, null);
			EPMAsStoredConfig asStored = EPMAsStoredConfig.newEPMAsStoredConfig();
			PersistenceServerHelper.manager.insert(asStored);
			PersistenceServerHelper.manager.insert(EPMAsStoredMember.newEPMAsStoredMember(asStored, model));
			EPMDocument matched = storeDocument(cabinet, containerRef, asStored);
			EPMDocument unmatched = storeDocument(cabinet, containerRef, null);
			WTPart part = storePart(cabinet, containerRef);
			PersistenceServerHelper.manager.insert(EPMBuildRule.newEPMBuildRule(model, part, 7));
			for (EPMDocument drawing : new EPMDocument[] { matched, unmatched }) {
				EPMReferenceLink reference = EPMReferenceLink.newEPMReferenceLink(drawing, (EPMDocumentMaster) model.getMaster(), "model", 1);
				reference.setReferenceType(EPMReferenceType.toEPMReferenceType("DRAWING"));
				PersistenceServerHelper.manager.insert(reference);
			}

			WTHashSet calculated = EPMNavigateHelper.navigate(part, UIRelationships.newAssociatedCADDocs(false), CollectItem.OTHERSIDE).getResults(new WTHashSet());
			assertEquals(1, calculated.size());
			assertTrue(calculated.contains(matched));
		} finally {
			transaction.rollback();
		}
	}

	private static WTPart storePart(Cabinet cabinet, WTContainerRef containerRef) throws Exception {
		WTPart part = WTPart.newWTPart("P" + System.nanoTime(), "part");
		PersistenceHelper.manager.store(part.getMaster());
		InProcessServer.newBranch(part);
		WTContainerHelper.setContainer(part, containerRef);
		FolderHelper.assignLocation(part, cabinet);
		return (WTPart) PersistenceHelper.manager.store(part);
	}

	private static EPMDocument storeDocument(Cabinet cabinet, WTContainerRef containerRef, EPMAsStoredConfig asStored) throws Exception {
		String number = "A" + System.nanoTime();
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber(number);
		master.setName(number);
		master.setCADName(number + ".prt");
		master.setContainerReference(containerRef);
		master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
		EPMDocument document = EPMDocument.newEPMDocument();
		document.setMaster(master);
		document.setAsStoredConfig(asStored);
		InProcessServer.newBranch(document);
		VersionControlHelper.setVersionIdentifier(document, VersionIdentifier.newVersionIdentifier());
		WTContainerHelper.setContainer(document, containerRef);
		FolderHelper.assignLocation(document, cabinet);
		PersistenceServerHelper.manager.insert(document);
		return document;
	}
}
