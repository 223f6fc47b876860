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
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.ModelItemType;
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
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A model item of a CAD document, stored through the model item service, exports through the export service
 * (ExpImpForModelItem with its master's unique id, type and file based flag) and, once it and its master are removed,
 * imports back as a new item and master with its name, type and description.
 */
public class ExpImpForModelItemTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void modelItemExportsAndImportsBack() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = cabinetWithDefaultLifeCycle();
			WTContainerRef containerRef = cabinet.getContainerReference();
			String number = "E" + System.nanoTime();
			EPMDocument document = EPMDocument.newEPMDocument(number, "bracket", EPMAuthoringAppType.toEPMAuthoringAppType("PROE"),
					EPMDocumentType.toEPMDocumentType("CADCOMPONENT"), null, number.toLowerCase() + ".prt");
			WTContainerHelper.setContainer(document, containerRef);
			FolderHelper.assignLocation(document, cabinet);
			LifeCycleHelper.setLifeCycle(document, LifeCycleHelper.service.getLifeCycleTemplate("Default", containerRef));
			document = (EPMDocument) PersistenceHelper.manager.store(document);

			String uniqueId = "MI" + System.nanoTime();
			ModelItem item = ModelItem.newModelItem(uniqueId, "hole-1", ModelItemType.toModelItemType("COMPONENT"), document, false);
			item.setDescription("drilled");
			FolderHelper.assignLocation(item, cabinet);
			item = (ModelItem) PersistenceHelper.manager.store(item);

			IXBExpImpStatus status = IXBHelper.service.exportObjects(containerRef,
					new String[] { PersistenceHelper.getObjectIdentifier(item).toString() }, new ObjectExportParameters());
			assertTrue(status.getMessages().toString(), status.getOutcome());
			File jar = ((IXBStreamer) status.getStreamer()).getFile();
			String exported = "";
			try (ZipFile zip = new ZipFile(jar)) {
				for (ZipEntry entry : Collections.list(zip.entries()))
					if (entry.getName().endsWith(".xml"))
						exported += new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
			}
			assertTrue(exported, exported.contains("<masterUniqueId>" + uniqueId + "</masterUniqueId>"));
			assertTrue(exported, exported.contains("<masterItemType>COMPONENT</masterItemType>"));

			MethodContext.getContext().put("wt.epm.modelitems.ModelItemCustodian.REMOVE_MODEL_ITEM_IN_PROGRESS", Boolean.TRUE);
			try {
				for (QueryResult links = PersistenceHelper.manager.navigate(item, "container", ModelItemContainedIn.class, false); links.hasMoreElements();)
					PersistenceServerHelper.manager.remove((ModelItemContainedIn) links.nextElement());
				PersistenceServerHelper.manager.remove(item);
				PersistenceServerHelper.manager.remove(item.getMaster());
			}
			finally {
				MethodContext.getContext().remove("wt.epm.modelitems.ModelItemCustodian.REMOVE_MODEL_ITEM_IN_PROGRESS");
			}

			IXBExpImpStatus imported = IXBHelper.service.doImport(containerRef, null, new IXBStreamer(jar, "stream_to_server"), false, null, false, false,
					null, null, null, Locale.US);
			jar.delete();
			assertTrue(imported.getMessages().toString(), imported.getOutcome());
			QuerySpec query = new QuerySpec(ModelItem.class);
			query.appendWhere(new SearchCondition(ModelItem.class, "master>uniqueId", SearchCondition.EQUAL, uniqueId), new int[] { 0 });
			QueryResult found = PersistenceServerHelper.manager.query(query);
			assertEquals(1, found.size());
			ModelItem back = (ModelItem) found.nextElement();
			assertTrue(!PersistenceHelper.isEquivalent(item, back));
			assertEquals("hole-1", back.getName());
			assertEquals("COMPONENT", back.getItemType().toString());
			assertEquals("drilled", back.getDescription());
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
		container.setName("ModelItemIxb" + System.nanoTime());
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
