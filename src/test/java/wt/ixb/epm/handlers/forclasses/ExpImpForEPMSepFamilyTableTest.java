package wt.ixb.epm.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.importedWell;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.lifecycle.LifeCycleHelper;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;

/**
 * A family table exports through the export service (ExpImpForEPMSepFamilyTable, registered for its class) with its
 * name and authoring application and, once it and its master are deleted, imports back as a new family table of a
 * new master of that name.
 */
public class ExpImpForEPMSepFamilyTableTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static EPMSepFamilyTable familyTable(Cabinet cabinet, String name) throws Exception {
		EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster(name, EPMAuthoringAppType.toEPMAuthoringAppType("PROE"));
		PersistenceServerHelper.manager.insert(master);
		EPMSepFamilyTable table = EPMSepFamilyTable.newEPMSepFamilyTable(master, null);
		WTContainerHelper.setContainer(table, cabinet.getContainerReference());
		FolderHelper.assignLocation(table, cabinet);
		LifeCycleHelper.setLifeCycle(table, LifeCycleHelper.service.getLifeCycleTemplate("Default", cabinet.getContainerReference()));
		return (EPMSepFamilyTable) PersistenceHelper.manager.store(table);
	}

	@Test
	public void familyTableExportsAndImportsBack() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("FamilyTableIxb" + System.nanoTime());
			String name = "ft" + System.nanoTime();
			EPMSepFamilyTable table = familyTable(cabinet, name);
			EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) table.getMaster();

			File jar = exported(table, cabinet.getContainerReference(), "<EPMSepFamilyTable>", "<name>" + name + "</name>",
					"<authoringApplication>PROE</authoringApplication>");
			PersistenceServerHelper.manager.remove(table);
			PersistenceServerHelper.manager.remove(master);
			importedWell(jar, cabinet.getContainerReference());
			QuerySpec query = new QuerySpec(EPMSepFamilyTable.class);
			query.appendWhere(new SearchCondition(EPMSepFamilyTable.class, EPMSepFamilyTable.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
			QueryResult found = PersistenceHelper.manager.find(query);
			assertEquals(1, found.size());
			EPMSepFamilyTable back = (EPMSepFamilyTable) found.nextElement();
			assertEquals("PROE", back.getAuthoringApplication().toString());
			assertEquals(table.getVersionInfo().getIdentifier().getValue(), back.getVersionInfo().getIdentifier().getValue());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	/**
	 * The action chosen for the import replaces the one written in the jar; checking out a family table
	 * (CheckOutActorForFT) takes the working copy its CAD document's check out cached; with none, the import fails.
	 */
	@Test
	public void checkOutOfFamilyTableNeedsCachedWorkingCopy() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("FamilyTableIxb" + System.nanoTime());
			String name = "ft" + System.nanoTime();
			File jar = exported(familyTable(cabinet, name), cabinet.getContainerReference());
			File picking = File.createTempFile("picking", ".jar");
			try (ZipFile in = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(picking))) {
				for (ZipEntry entry : Collections.list(in.entries())) {
					byte[] bytes = in.getInputStream(entry).readAllBytes();
					if (entry.getName().endsWith(".xml"))
						bytes = new String(bytes, "UTF-8").replace("<EPMSepFamilyTable>",
								"<EPMSepFamilyTable><actionInfo><action>PickExistingObject</action></actionInfo>").getBytes("UTF-8");
					out.putNextEntry(new ZipEntry(entry.getName()));
					out.write(bytes);
				}
			}
			jar.delete();
			IXBExpImpStatus status = IXBHelper.service.doImport(cabinet.getContainerReference(), null, new IXBStreamer(picking, "stream_to_server"), false,
					null, false, false, "CheckOut", null, null, Locale.US);
			picking.delete();
			assertFalse(status.getOutcome());
			assertTrue(status.getMessages().toString(), status.getMessages().toString().contains(name + " at version A"));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}
}
