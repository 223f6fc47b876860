package wt.ixb.epm.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.importedWell;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMVariantLink;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;

/**
 * A CAD document exports through the export service (ExpImpForEPMDocument with its master, document, reference control
 * and extents attributes) and, once it and its master are deleted, imports back through the import service with its
 * number, CAD name, type and description. A member link from an assembly to a component's master
 * (ExpImpForEPMMemberLink) exports with its name and quantity and, once deleted, imports back between the same documents,
 * as does a variant link from an instance to its generic's master (ExpImpForEPMVariantLink).
 */
public class ExpImpForEPMDocumentTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void cadDocumentExportsAndImportsBack() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("EPMDocumentIxb" + System.nanoTime());
			WTContainerRef containerRef = cabinet.getContainerReference();
			EPMDocument document = document(cabinet, "CADCOMPONENT");
			String number = document.getNumber();
			File jar = exported(document, containerRef, "<EPMDocument>", "<number>" + number + "</number>",
					"<CADName>" + number.toLowerCase() + ".prt</CADName>", "<description>machined</description>");
			PersistenceServerHelper.manager.remove(document);
			PersistenceServerHelper.manager.remove(document.getMaster());
			importedWell(jar, containerRef);
			QuerySpec query = new QuerySpec(EPMDocument.class);
			query.appendWhere(new SearchCondition(EPMDocument.class, "master>number", SearchCondition.EQUAL, number), new int[] { 0 });
			QueryResult found = PersistenceHelper.manager.find(query);
			assertEquals(1, found.size());
			EPMDocument back = (EPMDocument) found.nextElement();
			assertEquals(number.toLowerCase() + ".prt", back.getCADName());
			assertEquals("CADCOMPONENT", back.getDocType().toString());
			assertEquals("machined", back.getDescription());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void memberLinkBetweenTwoCadDocumentsExportsAndImportsBack() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("EPMDocumentIxb" + System.nanoTime());
			EPMDocument assembly = document(cabinet, "CADASSEMBLY");
			EPMDocument component = document(cabinet, "CADCOMPONENT");
			EPMMemberLink link = EPMMemberLink.newEPMMemberLink(assembly, (EPMDocumentMaster) component.getMaster());
			link.setName("bolt-1");
			link.setQuantity(Quantity.newQuantity(2, QuantityUnit.EA));
			link = (EPMMemberLink) PersistenceHelper.manager.store(link);

			File jar = exported(link, cabinet.getContainerReference(), "<EPMMemberLink>", "<name>bolt-1</name>", "<quantityAmount>2.0</quantityAmount>");
			PersistenceServerHelper.manager.remove(link);
			importedWell(jar, cabinet.getContainerReference());
			QueryResult links = PersistenceHelper.manager.navigate(assembly, "uses", EPMMemberLink.class, false);
			assertEquals(1, links.size());
			EPMMemberLink back = (EPMMemberLink) links.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(component.getMaster(), back.getUses()));
			assertEquals("bolt-1", back.getName());
			assertEquals(2.0, back.getQuantity().getAmount(), 0);

			EPMVariantLink variant = EPMVariantLink.newEPMVariantLink(component, (EPMDocumentMaster) assembly.getMaster());
			variant.setAsStoredChildName("instance.prt");
			PersistenceServerHelper.manager.insert(variant);
			jar = exported(variant, cabinet.getContainerReference(), "<EPMVariantLink>", "<asStoredChildName>instance.prt</asStoredChildName>");
			PersistenceServerHelper.manager.remove(variant);
			importedWell(jar, cabinet.getContainerReference());
			QuerySpec query = new QuerySpec(EPMVariantLink.class);
			query.appendWhere(new SearchCondition(EPMVariantLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(component).getId()), new int[] { 0 });
			QueryResult variants = PersistenceHelper.manager.find(query);
			assertEquals(1, variants.size());
			assertEquals("instance.prt", ((EPMVariantLink) variants.nextElement()).getAsStoredChildName());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static EPMDocument document(Cabinet cabinet, String type) throws Exception {
		String number = "E" + System.nanoTime();
		EPMDocument document = EPMDocument.newEPMDocument(number, "bracket", EPMAuthoringAppType.toEPMAuthoringAppType("PROE"),
				EPMDocumentType.toEPMDocumentType(type), null, number.toLowerCase() + ".prt");
		document.setDescription("machined");
		WTContainerHelper.setContainer(document, cabinet.getContainerReference());
		FolderHelper.assignLocation(document, cabinet);
		LifeCycleHelper.setLifeCycle(document, LifeCycleHelper.service.getLifeCycleTemplate("Default", cabinet.getContainerReference()));
		return (EPMDocument) PersistenceHelper.manager.store(document);
	}
}
