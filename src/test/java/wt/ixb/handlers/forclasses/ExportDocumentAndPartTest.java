package wt.ixb.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.lifecycle.LifeCycleHelper;
import wt.load.LoadService;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Loads the Default life cycle of loadFiles/lifecycle/Default.xml through the load service into a new container that
 * stands in for the site container, creates a document and a part on it and exports them through the export service
 * (Exporter, ExpImpForWTDocument, ExpImpForWTPart and their attribute handlers) into jars: the document by its oid, the
 * part as the export window does, through the registered set generator partNavigator; all in one transaction that is
 * rolled back at the end. Each exported jar is imported through the import service (Importer, IxbHndHelper) over the
 * existing object, which it finds, and again after the object is deleted, which brings it back.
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
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTOrganization organization = WTOrganization.newWTOrganization("IxbDoc" + System.nanoTime());
			organization.setInternetDomain("ixbtest.example.com");
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("IxbDoc" + System.nanoTime());
			container.setOrganizationReference(WTPrincipalReference.newWTPrincipalReference((WTOrganization) PersistenceHelper.manager.store(organization)));
			container = InProcessServer.storeWithDomains(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("System", container.getSystemDomainReference(), "test", containerRef);
			InProcessServer.setSiteContainer(container);
			Hashtable inputs = new Hashtable();
			inputs.put("CONT_PATH", WTContainerHelper.getContainerPath(containerRef).getExternalForm());
			ServiceFactory.getService(LoadService.class).importData(new File(getClass().getResource("/loadFiles/lifecycle/Default.xml").toURI()).getPath(),
					null, null, null, inputs, null);
			Map<String, String> form = new HashMap<String, String>();
			form.put("Number", "ixb" + System.nanoTime());
			form.put("Name", "specification");
			form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
			form.put("lifeCycleTemplate", "Default");
			WTDocument document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
			WTPart part = WTPart.newWTPart("ixb" + System.nanoTime(), "bracket");
			WTContainerHelper.setContainer(part, containerRef);
			FolderHelper.assignLocation(part, cabinet);
			LifeCycleHelper.setLifeCycle(part, LifeCycleHelper.service.getLifeCycleTemplate("Default", containerRef));
			part = (WTPart) PersistenceHelper.manager.store(part);
			IXBExpImpStatus status = IXBHelper.service.exportObjects(containerRef,
					new String[] { PersistenceHelper.getObjectIdentifier(document).toString() }, new ObjectExportParameters());
			String exported = exported(status);
			assertTrue(exported, exported.contains("<number>" + document.getNumber() + "</number>") && exported.contains("<folderPath>/System</folderPath>")
					&& exported.contains("<lifecycleTemplateName>Default</lifecycleTemplateName>") && exported.contains("<lifecycleState>INWORK</lifecycleState>"));
			deleteAndImport(document, document.getNumber(), status, containerRef);
			status = IXBHelper.service.doExport(containerRef, false, new String[] { "partNavigator" },
					new String[] { PersistenceHelper.getObjectIdentifier(part).toString() }, new String[0], new String[0], null, null, false, null, null, null);
			exported = exported(status);
			assertTrue(exported, exported.contains("<WTPart>") && exported.contains("<number>" + part.getNumber() + "</number>"));
			deleteAndImport(part, part.getNumber(), status, containerRef);
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static void deleteAndImport(Persistable object, String number, IXBExpImpStatus exported, WTContainerRef containerRef) throws Exception {
		File exportedJar = ((IXBStreamer) exported.getStreamer()).getFile();
		File again = File.createTempFile("ixb", ".jar");
		Files.copy(exportedJar.toPath(), again.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(imported(exportedJar, containerRef).getMessages().toString().contains("Objects that already existed: 1"));
		MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
		PersistenceHelper.manager.delete(object);
		MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
		imported(again, containerRef);
		QuerySpec query = new QuerySpec(object.getClass());
		query.appendWhere(new SearchCondition(object.getClass(), "number", SearchCondition.EQUAL, number), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(object.getClass(), WTContained.CONTAINER_ID, SearchCondition.EQUAL, Long.valueOf(containerRef.getObjectId().getId())),
				new int[] { 0 });
		assertEquals(1, PersistenceHelper.manager.find(query).size());
	}

	private static IXBExpImpStatus imported(File jar, WTContainerRef containerRef) throws Exception {
		IXBExpImpStatus imported = IXBHelper.service.doImport(containerRef, null, new IXBStreamer(jar, "stream_to_server"), false, null, false, false, null, null,
				null, Locale.US);
		jar.delete();
		assertTrue(imported.getMessages().toString(), imported.getOutcome());
		return imported;
	}

	private static String exported(IXBExpImpStatus status) throws Exception {
		assertTrue(status.getMessages().toString(), status.getOutcome());
		File exportedJar = ((IXBStreamer) status.getStreamer()).getFile();
		String exported = "";
		try (ZipFile jar = new ZipFile(exportedJar)) {
			for (ZipEntry entry : Collections.list(jar.entries()))
				if (entry.getName().endsWith(".xml"))
					exported += new String(jar.getInputStream(entry).readAllBytes(), "UTF-8");
		}
		return exported;
	}
}
