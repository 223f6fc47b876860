package wt.epm.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.build.BuildDelegateFactory;
import wt.build.BuildHelper;
import wt.build.StandardBuildService;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.structure.EPMMemberLink;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.config.LatestConfigSpec;

/**
 * The build service finds the rule that builds a part from a CAD document through the build target delegate of
 * service.properties for a part, and builds the part through the build delegate registered for an EPMBuildRule,
 * EPMBuildDelegate, into a new iteration of the part, with a build history from the document; a member link that the
 * operation delegate names a BOM item becomes a usage link of the built part, another one does not.
 */
public class EPMBuildDelegateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void buildsAPartFromACadDocument() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("BuildTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet("BuildTest" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
				InProcessServer.setSiteContainer(container);
				EPMDocument document = storeDocument(cabinet, containerRef);
				WTPart part = storePart(cabinet, containerRef);
				EPMBuildRule rule = EPMBuildRule.newEPMBuildRule(document, part, 1);
				PersistenceServerHelper.manager.insert(rule);

				WTArrayList targets = new WTArrayList();
				targets.add(part);
				List rules = (List) StandardBuildService.getRulesToBeBuiltForTargets(targets, null, false)[0];
				assertEquals(1, rules.size());
				assertTrue(PersistenceHelper.isEquivalent(rule, (EPMBuildRule) rules.get(0)));
				assertTrue(new BuildDelegateFactory().getBuildDelegate((EPMBuildRule) rules.get(0)) instanceof EPMBuildDelegate);

				WTPart built = (WTPart) BuildHelper.service.buildTarget(part, new LatestConfigSpec());
				assertTrue(PersistenceHelper.isPersistent(built));
				assertEquals(part.getBranchIdentifier(), built.getBranchIdentifier());
				assertTrue(PersistenceHelper.getObjectIdentifier(built).getId() != PersistenceHelper.getObjectIdentifier(part).getId());
				assertEquals(1, PersistenceHelper.manager.navigate(built, EPMBuildHistory.BUILT_BY_ROLE, EPMBuildHistory.class).size());
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void memberLinksOfBomItemsBecomeUsageLinks() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("BuildTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet("BuildTest" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
				InProcessServer.setSiteContainer(container);
				EPMDocument assembly = storeDocument(cabinet, containerRef);
				WTPart assemblyPart = storePart(cabinet, containerRef);
				PersistenceServerHelper.manager.insert(EPMBuildRule.newEPMBuildRule(assembly, assemblyPart, 5));
				WTPart[] componentParts = new WTPart[2];
				int[] depTypes = { 2, 0 };
				for (int i = 0; i < 2; i++) {
					EPMDocument component = storeDocument(cabinet, containerRef);
					componentParts[i] = storePart(cabinet, containerRef);
					PersistenceServerHelper.manager.insert(EPMBuildRule.newEPMBuildRule(component, componentParts[i], 5));
					EPMMemberLink link = EPMMemberLink.newEPMMemberLink(assembly, (EPMDocumentMaster) component.getMaster());
					link.setDepType(depTypes[i]);
					link.setQuantity(Quantity.newQuantity(1, QuantityUnit.EA));
					PersistenceServerHelper.manager.insert(link);
				}

				WTPart built = (WTPart) BuildHelper.service.buildTarget(assemblyPart, new LatestConfigSpec());
				QueryResult uses = PersistenceHelper.manager.navigate(built, "uses", WTPartUsageLink.class, false);
				assertEquals(1, uses.size());
				assertTrue(PersistenceHelper.isEquivalent(componentParts[0].getMaster(), ((WTPartUsageLink) uses.nextElement()).getUses()));
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static EPMDocument storeDocument(Cabinet cabinet, WTContainerRef containerRef) throws Exception {
		String number = "B" + System.nanoTime();
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber(number);
		master.setName(number);
		master.setCADName(number + ".prt");
		master.setContainerReference(containerRef);
		master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
		EPMDocument document = EPMDocument.newEPMDocument();
		document.setMaster(master);
		InProcessServer.newBranch(document);
		WTContainerHelper.setContainer(document, containerRef);
		FolderHelper.assignLocation(document, cabinet);
		PersistenceServerHelper.manager.insert(document);
		return document;
	}

	private static WTPart storePart(Cabinet cabinet, WTContainerRef containerRef) throws Exception {
		WTPart part = WTPart.newWTPart("P" + System.nanoTime(), "part");
		PersistenceHelper.manager.store(part.getMaster());
		InProcessServer.newBranch(part);
		WTContainerHelper.setContainer(part, containerRef);
		FolderHelper.assignLocation(part, cabinet);
		return (WTPart) PersistenceHelper.manager.store(part);
	}
}
