package wt.ixb.epm.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentType;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.lifecycle.LifeCycleHelper;
import wt.load.LoadService;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A CAD document exports through the export service (ExpImpForEPMDocument with its master, document, reference control
 * and extents attributes) and, once it and its master are deleted, imports back through the import service with its
 * number, CAD name, type and description.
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
			Cabinet cabinet = cabinetWithDefaultLifeCycle();
			WTContainerRef containerRef = cabinet.getContainerReference();
			String number = "E" + System.nanoTime();
			EPMDocument document = EPMDocument.newEPMDocument(number, "bracket", EPMAuthoringAppType.toEPMAuthoringAppType("PROE"),
					EPMDocumentType.toEPMDocumentType("CADCOMPONENT"), null, number.toLowerCase() + ".prt");
			document.setDescription("machined");
			WTContainerHelper.setContainer(document, containerRef);
			FolderHelper.assignLocation(document, cabinet);
			LifeCycleHelper.setLifeCycle(document, LifeCycleHelper.service.getLifeCycleTemplate("Default", containerRef));
			document = (EPMDocument) PersistenceHelper.manager.store(document);

			IXBExpImpStatus status = IXBHelper.service.exportObjects(containerRef,
					new String[] { PersistenceHelper.getObjectIdentifier(document).toString() }, new ObjectExportParameters());
			assertTrue(status.getMessages().toString(), status.getOutcome());
			File jar = ((IXBStreamer) status.getStreamer()).getFile();
			String exported = "";
			try (ZipFile zip = new ZipFile(jar)) {
				for (ZipEntry entry : Collections.list(zip.entries()))
					if (entry.getName().endsWith(".xml"))
						exported += new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
			}
			assertTrue(exported, exported.contains("<EPMDocument>") && exported.contains("<number>" + number + "</number>")
					&& exported.contains("<CADName>" + number.toLowerCase() + ".prt</CADName>") && exported.contains("<description>machined</description>"));

			PersistenceServerHelper.manager.remove(document);
			PersistenceServerHelper.manager.remove(document.getMaster());
			IXBExpImpStatus imported = IXBHelper.service.doImport(containerRef, null, new IXBStreamer(jar, "stream_to_server"), false, null, false, false,
					null, null, null, Locale.US);
			jar.delete();
			assertTrue(imported.getMessages().toString(), imported.getOutcome());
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

	private Cabinet cabinetWithDefaultLifeCycle() throws Exception {
		SessionHelper.manager.setAdministrator();
		SessionServerHelper.manager.setAccessEnforced(false);
		ExchangeContainer container = ExchangeContainer.newExchangeContainer();
		container.setName("EPMDocumentIxb" + System.nanoTime());
		container = InProcessServer.storeWithOrganization(container);
		WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
		Cabinet cabinet = FolderHelper.service.createCabinet("System", container.getSystemDomainReference(), "test", containerRef);
		InProcessServer.setSiteContainer(container);
		Hashtable inputs = new Hashtable();
		inputs.put("CONT_PATH", WTContainerHelper.getContainerPath(containerRef).getExternalForm());
		ServiceFactory.getService(LoadService.class).importData(new File(getClass().getResource("/loadFiles/lifecycle/Default.xml").toURI()).getPath(),
				null, null, null, inputs, null);
		return cabinet;
	}
}
