package wt.ixb.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.importedWell;
import static wt.ixb.clientAccess.ExportImport.jar;
import static wt.ixb.clientAccess.ExportImport.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AccessSelector;
import wt.content.ApplicationData;
import wt.content.ContentException;
import wt.content.ContentHelper;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.DataFormat;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentDependencyLink;
import wt.doc.WTDocumentHelper;
import wt.doc.WTDocumentMaster;
import wt.facade.ixb.IxbDocument;
import wt.enterprise.RevisionControlled;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.ixb.publicforapps.IxbHelper;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.State;
import wt.method.MethodContext;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.occurrence.OccurrenceHelper;
import wt.part.PartUsesOccurrence;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.ixb.objectset.handlers.navigator.ProductStructureNavigator;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.part.WTPartReferenceLink;
import wt.part.WTPartStandardConfigSpec;
import wt.part.WTPartUsageLink;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.supersede.SupersedeGroup;
import wt.supersede.SupersedeHelper;
import wt.supersede.SupersedeLink;
import wt.util.WTException;

/**
 * Loads the Default life cycle of loadFiles/lifecycle/Default.xml through the load service into a new container that
 * stands in for the site container, creates a document and a part on it and exports them through the export service
 * (Exporter, ExpImpForWTDocument, ExpImpForWTPart and their attribute handlers) into jars: the document by its oid, the
 * part as the export window does, through the registered set generator partNavigator; all in one transaction that is
 * rolled back at the end. Each exported jar is imported through the import service (Importer, IxbHndHelper) over the
 * existing object, which it finds, and again after the object is deleted, which brings it back. A part structure (a usage
 * link with an occurrence, read through the occurrence service) exports through the set generator productStructureNavigator
 * (ProductStructureNavigator) and, after its parts, their masters and the link are deleted, imports back in the order of its
 * handlers' import priorities: the parts with new masters, then the link to the used part's new master with its quantity and
 * occurrence, and the part's reference link to a document's master (its type exported). The navigator
 * finds the supersede groups of a part and their members through the supersede service; a group goes with its last link, and
 * one exported with the part (ExpImpForSupersedeGroup) imports back with its link. A dependency link between two documents
 * (ExpImpForWTDocumentDependencyLink) exports with the ufids of its documents and its comment and, once deleted, imports back.
 * A document's primary and secondary files go into the jar and come back with its import. A document created without a
 * named life cycle takes the Default one (wt.lifecycle.defaultLifeCycle) when it is stored and exports with it. A used
 * part master of which the navigator's config spec selects no version is reported as an incomplete product structure.
 */
public class ExportDocumentAndPartTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void documentAndPartExportAndImportWithTheirLifeCycle() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbDoc" + System.nanoTime());
			WTContainerRef containerRef = cabinet.getContainerReference();
			Map<String, String> form = new HashMap<String, String>();
			form.put("Number", "ixb" + System.nanoTime());
			form.put("Name", "specification");
			form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
			form.put("lifeCycleTemplate", "Default");
			WTDocument document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
			WTPart part = part("bracket", cabinet);
			IXBExpImpStatus status = IXBHelper.service.exportObjects(containerRef,
					new String[] { PersistenceHelper.getObjectIdentifier(document).toString() }, new ObjectExportParameters());
			String exported = xml(jar(status));
			assertTrue(exported, exported.contains("<number>" + document.getNumber() + "</number>") && exported.contains("<folderPath>/System</folderPath>")
					&& exported.contains("<lifecycleTemplateName>Default</lifecycleTemplateName>") && exported.contains("<lifecycleState>INWORK</lifecycleState>"));
			deleteAndImport(document, document.getNumber(), status, containerRef);
			status = IXBHelper.service.doExport(containerRef, false, new String[] { "partNavigator" },
					new String[] { PersistenceHelper.getObjectIdentifier(part).toString() }, new String[0], new String[0], null, null, false, null, null, null);
			exported = xml(jar(status));
			assertTrue(exported, exported.contains("<WTPart>") && exported.contains("<number>" + part.getNumber() + "</number>"));
			deleteAndImport(part, part.getNumber(), status, containerRef);
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void valueWithASupplementaryCharacterReadsBackUnchanged() throws Exception {
		IxbDocument document = IxbHelper.newIxbDocument();
		document.addRootElement(document.createElement("WTDocument"));
		document.getRootElement().addValue("name", "spec \uD83D\uDE00");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.store(out, null);
		IxbDocument read = IxbHelper.newIxbDocument(new ByteArrayInputStream(out.toByteArray()), false);
		assertEquals("spec \uD83D\uDE00", read.getRootElement().getValue("name"));
	}

	@Test
	public void documentCreatedWithoutALifeCycleExportsOnTheDefault() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbDefault" + System.nanoTime());
			Map<String, String> form = new HashMap<String, String>();
			form.put("Number", "ixb" + System.nanoTime());
			form.put("Name", "specification");
			form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
			WTDocument document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
			exported(document, cabinet.getContainerReference(), "<lifecycleTemplateName>Default</lifecycleTemplateName>", "<lifecycleState>INWORK</lifecycleState>").delete();
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void documentExportsWithItsFilesAndImportsThemBack() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbContent" + System.nanoTime());
			try {
				ContentHelper.service.getFormatByName("Unknown");
			}
			catch (ContentException absent) {
				DataFormat unknown = DataFormat.newDataFormat("Unknown");
				unknown.setMimeType("x-unknown/x-unknown");
				PersistenceHelper.manager.store(unknown);
			}
			WTDocument document = WTDocument.newWTDocument();
			document.setNumber("ixb" + System.nanoTime());
			document.setName("specification");
			document = stored(document, cabinet);
			for (ContentRoleType role : new ContentRoleType[] { ContentRoleType.PRIMARY, ContentRoleType.SECONDARY }) {
				ApplicationData data = ApplicationData.newApplicationData(document);
				data.setRole(role);
				data.setFileName(role + ".txt");
				ContentServerHelper.service.updateContent(document, data, new ByteArrayInputStream((role + " bytes").getBytes("UTF-8")));
			}
			IXBExpImpStatus status = IXBHelper.service.exportObjects(cabinet.getContainerReference(),
					new String[] { PersistenceHelper.getObjectIdentifier(document).toString() }, new ObjectExportParameters());
			try (ZipFile zip = new ZipFile(jar(status))) {
				assertEquals("SECONDARY bytes", new String(zip.getInputStream(zip.getEntry("CONTENTS/SECONDARY.txt")).readAllBytes(), "UTF-8"));
			}
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			PersistenceHelper.manager.delete(document);
			MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
			importedWell(jar(status), cabinet.getContainerReference());
			QuerySpec query = new QuerySpec(WTDocument.class);
			query.appendWhere(new SearchCondition(WTDocument.class, "number", SearchCondition.EQUAL, document.getNumber()), new int[] { 0 });
			WTDocument imported = (WTDocument) ContentHelper.service.getContents((WTDocument) PersistenceHelper.manager.find(query).nextElement());
			List<Object> items = new ArrayList<Object>(ContentHelper.getContentList(imported));
			items.add(ContentHelper.getPrimary(imported));
			Set<String> bytes = new TreeSet<String>();
			for (Object item : items)
				bytes.add(new String(ContentServerHelper.service.findContentStream((ApplicationData) item).readAllBytes(), "UTF-8"));
			assertEquals("[PRIMARY bytes, SECONDARY bytes]", bytes.toString());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void partImportsWithAccessEnforced() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbPart" + System.nanoTime());
			AccessControlHelper.manager.createAccessControlRule(cabinet.getDomainRef(), AccessSelector.TOP_CLASS, null, SessionHelper.manager.getPrincipalReference(),
					false, new AccessPermissionSet(AccessPermission.ALL), new AccessPermissionSet(), new AccessPermissionSet());
			WTPart part = part("bracket", cabinet);
			IXBExpImpStatus status = IXBHelper.service.doExport(cabinet.getContainerReference(), false, new String[] { "partNavigator" },
					new String[] { PersistenceHelper.getObjectIdentifier(part).toString() }, new String[0], new String[0], null, null, false, null, null, null);
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			PersistenceHelper.manager.delete(part);
			MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
			SessionServerHelper.manager.setAccessEnforced(true);
			importedWell(jar(status), cabinet.getContainerReference());
			SessionServerHelper.manager.setAccessEnforced(false);
			QuerySpec query = new QuerySpec(WTPart.class);
			query.appendWhere(new SearchCondition(WTPart.class, "number", SearchCondition.EQUAL, part.getNumber()), new int[] { 0 });
			assertEquals(1, PersistenceHelper.manager.find(query).size());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void partStructureExportsThroughProductStructureNavigatorAndImports() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbDoc" + System.nanoTime());
			WTContainerRef containerRef = cabinet.getContainerReference();
			WTPart assembly = part("assembly", cabinet);
			WTPart bolt = part("bolt", cabinet);
			WTPartUsageLink link = WTPartUsageLink.newWTPartUsageLink(assembly, (WTPartMaster) bolt.getMaster());
			link.setQuantity(Quantity.newQuantity(4, QuantityUnit.EA));
			link = (WTPartUsageLink) PersistenceHelper.manager.store(link);
			PartUsesOccurrence occurrence = PartUsesOccurrence.newPartUsesOccurrence(link);
			occurrence.setName("R1");
			occurrence.setQuantity(Quantity.newQuantity(1, QuantityUnit.EA));
			occurrence.setContextReference((ObjectReference) link.getRoleAObjectRef());
			WTKeyedHashMap occurrences = new WTKeyedHashMap();
			occurrences.put(occurrence, new WTHashSet());
			OccurrenceHelper.service.saveUsesOccurrenceAndData(occurrences);
			WTDocument drawing = WTDocument.newWTDocument();
			drawing.setNumber("ixb" + System.nanoTime());
			drawing.setName("drawing");
			drawing = stored(drawing, cabinet);
			PersistenceHelper.manager.store(WTPartReferenceLink.newWTPartReferenceLink(assembly, (WTDocumentMaster) drawing.getMaster()));
			IXBExpImpStatus status = IXBHelper.service.doExport(containerRef, false, new String[] { "productStructureNavigator" },
					new String[] { PersistenceHelper.getObjectIdentifier(assembly).toString() }, new String[0], new String[0], null, null, false, null, null, null);
			String exported = xml(jar(status));
			assertTrue(exported, exported.contains("<number>" + assembly.getNumber() + "</number>") && exported.contains("<number>" + bolt.getNumber() + "</number>")
					&& exported.contains("<WTPartUsageLink>") && exported.contains("<amount>4.0</amount>") && exported.contains("<name>R1</name>")
					&& exported.contains("<WTPartReferenceLink>"));
			OccurrenceHelper.service.saveUsesOccurrenceAndData(null, new WTHashSet(Collections.singleton(occurrence)));
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			for (Persistable object : new Persistable[] { link, assembly, assembly.getMaster(), bolt, bolt.getMaster() })
				PersistenceHelper.manager.delete(object);
			MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
			importedWell(((IXBStreamer) status.getStreamer()).getFile(), containerRef);
			QuerySpec query = new QuerySpec(WTPart.class);
			query.appendWhere(new SearchCondition(WTPart.class, "number", SearchCondition.EQUAL, assembly.getNumber()), new int[] { 0 });
			QueryResult assemblies = PersistenceHelper.manager.find(query);
			assertEquals(1, assemblies.size());
			QueryResult links = WTPartHelper.service.getUsesWTPartMasters((WTPart) assemblies.nextElement());
			assertEquals(1, links.size());
			link = (WTPartUsageLink) links.nextElement();
			assertEquals(bolt.getNumber(), link.getUses().getNumber());
			assertEquals(4.0, link.getQuantity().getAmount(), 0);
			assertEquals("R1", ((PartUsesOccurrence) OccurrenceHelper.service.getUsesOccurrences(link).nextElement()).getName());
			QueryResult references = WTPartHelper.service.getReferencesWTDocumentMasters(link.getUsedBy());
			assertTrue(references.size() == 1 && PersistenceHelper.isEquivalent(drawing.getMaster(), (WTDocumentMaster) references.nextElement()));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void exportFilteredByTimeLeavesOutWhatWasModifiedBeforeTheRange() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbDoc" + System.nanoTime());
			WTPart bolt = part("bolt", cabinet);
			Thread.sleep(10);
			String from = Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC)).toString();
			Thread.sleep(10);
			WTPart assembly = part("assembly", cabinet);
			PersistenceHelper.manager.store(WTPartUsageLink.newWTPartUsageLink(assembly, (WTPartMaster) bolt.getMaster()));
			String filter = from + "#null#0";
			assertEquals("Modified from " + from.substring(0, 16) + " to ", IXBHelper.service.getLocalizedDescrForInitedFilter("filterByTime", filter));
			IXBExpImpStatus status = IXBHelper.service.doExport(cabinet.getContainerReference(), false, new String[] { "productStructureNavigator" },
					new String[] { PersistenceHelper.getObjectIdentifier(assembly).toString() }, new String[] { "filterByTime" }, new String[] { filter }, null, null,
					false, null, null, null);
			String exported = xml(jar(status));
			assertTrue(exported, exported.contains("<number>" + assembly.getNumber() + "</number>") && exported.contains("<WTPartUsageLink>")
					&& !exported.contains("<number>" + bolt.getNumber() + "</number>"));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void productStructureNavigatorFindsSupersedeGroupsOfAPartAndTheirMembers() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbDoc" + System.nanoTime());
			WTPart old = part("bracket", cabinet);
			WTPart next = part("bracket B", cabinet);
			SupersedeGroup group = (SupersedeGroup) PersistenceHelper.manager.store(SupersedeGroup.newSupersedeGroup());
			WTSet links = SupersedeHelper.service.createSupersedeLinksForGroup(group, new WTHashSet(Collections.singleton(old.getMaster())),
					new WTHashSet(Collections.singleton(next.getMaster())));
			PersistenceHelper.manager.store(links);
			List groups = Collections.list(ProductStructureNavigator.navigateFromWTPartToSupersedeGroups(old));
			assertEquals(1, groups.size());
			assertTrue(PersistenceHelper.isEquivalent(group, (SupersedeGroup) groups.get(0)));
			List members = Collections.list(ProductStructureNavigator.navigateFromSupersedeGroupToMembers((SupersedeGroup) groups.get(0)));
			assertEquals(2, members.size());
			assertTrue(members.contains(old.getMaster()) && members.contains(next.getMaster()));
			IXBExpImpStatus status = IXBHelper.service.doExport(cabinet.getContainerReference(), false, new String[] { "productStructureNavigator" },
					new String[] { PersistenceHelper.getObjectIdentifier(old).toString() }, new String[0], new String[0], null, null, false, null, null, null);
			String exported = xml(jar(status));
			assertTrue(exported, exported.contains("<SupersedeGroup>") && exported.contains("<supersedeLinkInfo>") && exported.contains("<number>" + next.getNumber() + "</number>"));
			PersistenceHelper.manager.delete((Persistable) links.persistableIterator().next());
			assertEquals(0, PersistenceHelper.manager.find(new QuerySpec(SupersedeGroup.class)).size());
			importedWell(((IXBStreamer) status.getStreamer()).getFile(), cabinet.getContainerReference());
			QueryResult imported = PersistenceHelper.manager.find(new QuerySpec(SupersedeLink.class));
			assertEquals(1, imported.size());
			SupersedeLink link = (SupersedeLink) imported.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(old.getMaster(), link.getSuperseded()) && PersistenceHelper.isEquivalent(next.getMaster(), link.getSuperseding()));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void aUsedPartWithNoVersionInTheSpecIsReportedAsAnIncompleteStructure() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbDoc" + System.nanoTime());
			WTPart bolt = part("bolt", cabinet);
			ProductStructureNavigator navigator = new ProductStructureNavigator();
			navigator.setConfigSpec(WTPartStandardConfigSpec.newWTPartStandardConfigSpec(null, State.RELEASED));
			try {
				navigator.navigateFromWTPartMasterToVersion(bolt.getMaster());
				fail();
			}
			catch (WTException e) {
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("The product structure is incomplete") && e.getLocalizedMessage().contains(bolt.getNumber()));
			}
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void documentDependencyLinkExportsAndImportsBetweenItsDocuments() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("IxbDoc" + System.nanoTime());
			WTDocument specification = WTDocument.newWTDocument();
			specification.setNumber("ixb" + System.nanoTime());
			specification.setName("specification");
			specification = stored(specification, cabinet);
			WTDocument drawing = WTDocument.newWTDocument();
			drawing.setNumber("ixb" + System.nanoTime());
			drawing.setName("drawing");
			drawing = stored(drawing, cabinet);
			WTDocumentDependencyLink link = WTDocumentDependencyLink.newWTDocumentDependencyLink(specification, drawing);
			link.setComment("dimensions");
			link = (WTDocumentDependencyLink) PersistenceHelper.manager.store(link);
			IXBExpImpStatus status = IXBHelper.service.exportObjects(cabinet.getContainerReference(),
					new String[] { PersistenceHelper.getObjectIdentifier(link).toString() }, new ObjectExportParameters());
			String exported = xml(jar(status));
			assertTrue(exported, exported.contains("<describes><ObjectReference><ufid>wt.doc.WTDocument:") && exported.contains("<comment>dimensions</comment>"));
			PersistenceHelper.manager.delete(link);
			importedWell(((IXBStreamer) status.getStreamer()).getFile(), cabinet.getContainerReference());
			QueryResult links = PersistenceHelper.manager.navigate(specification, WTDocumentDependencyLink.DESCRIBED_BY_ROLE, WTDocumentDependencyLink.class, false);
			assertEquals(1, links.size());
			WTDocumentDependencyLink back = (WTDocumentDependencyLink) links.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(drawing, back.getDescribedBy()));
			assertEquals("dimensions", back.getComment());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static WTPart part(String name, Cabinet cabinet) throws Exception {
		return stored(WTPart.newWTPart("ixb" + System.nanoTime(), name), cabinet);
	}

	private static <T extends RevisionControlled> T stored(T object, Cabinet cabinet) throws Exception {
		WTContainerHelper.setContainer((WTContained) object, cabinet.getContainerReference());
		FolderHelper.assignLocation(object, cabinet);
		LifeCycleHelper.setLifeCycle(object, LifeCycleHelper.service.getLifeCycleTemplate("Default", cabinet.getContainerReference()));
		return (T) PersistenceHelper.manager.store(object);
	}

	private static void deleteAndImport(Persistable object, String number, IXBExpImpStatus exported, WTContainerRef containerRef) throws Exception {
		File exportedJar = ((IXBStreamer) exported.getStreamer()).getFile();
		File again = File.createTempFile("ixb", ".jar");
		Files.copy(exportedJar.toPath(), again.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(importedWell(exportedJar, containerRef).getMessages().toString().contains("Objects that already existed: 1"));
		MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
		PersistenceHelper.manager.delete(object);
		MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
		importedWell(again, containerRef);
		QuerySpec query = new QuerySpec(object.getClass());
		query.appendWhere(new SearchCondition(object.getClass(), "number", SearchCondition.EQUAL, number), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(object.getClass(), WTContained.CONTAINER_ID, SearchCondition.EQUAL, Long.valueOf(containerRef.getObjectId().getId())),
				new int[] { 0 });
		assertEquals(1, PersistenceHelper.manager.find(query).size());
	}
}
