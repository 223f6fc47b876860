package wt.epm.familytable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMFamily;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMContainedObjectType;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM: the family table service refuses (with its own message,
 * not a query error) a second link of a document into a family table and a link into a family table of another
 * master; its POST_STORE listener finds both through the EPM query language. Deleting a family table that still has a
 * member is refused as a conflict: its PRE_DELETE listener reads (family table, document) rows in the order selected.
 * A family built from a table and its member without the master check is complete.
 */
public class EPMStandardFamilyTableManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static EPMSepFamilyTable familyTable() throws WTException {
		EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster("ft" + System.nanoTime(),
				EPMAuthoringAppType.toEPMAuthoringAppType("PROE"));
		PersistenceServerHelper.manager.insert(master);
		EPMSepFamilyTable familyTable = EPMSepFamilyTable.newEPMSepFamilyTable(master, null);
		PersistenceServerHelper.manager.insert(familyTable);
		return familyTable;
	}

	private static void refused(EPMContainedIn link) {
		try {
			PersistenceHelper.manager.store(link);
			fail();
		} catch (WTException e) {
			assertEquals(WTException.class, e.getClass());
		}
	}

	@Test
	public void refusesDuplicateAndOtherMasterMembership() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(EPMFamilyTableHelper.manager) instanceof EPMStandardFamilyTableManager);
		EPMContainedObjectType type = EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE");
		EPMDocument instance = EPMDocument.newEPMDocument();
		PersistenceServerHelper.manager.insert(instance);
		EPMSepFamilyTable first = familyTable();
		EPMSepFamilyTable other = familyTable();
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(instance, first, "I1", type);
		try {
			PersistenceHelper.manager.store(link);
			refused(EPMContainedIn.newEPMContainedIn(instance, first, "I1", type));
			refused(EPMContainedIn.newEPMContainedIn(instance, other, "I1", type));
		} finally {
			for (Persistable each : new Persistable[] { link, instance, first, first.getMaster(), other, other.getMaster() })
				if (PersistenceHelper.isPersistent(each))
					PersistenceServerHelper.manager.remove(each);
		}
	}

	@Test
	public void refusesDeletingFamilyTableWithMember() throws Exception {
		EPMDocument instance = EPMDocument.newEPMDocument();
		PersistenceServerHelper.manager.insert(instance);
		EPMSepFamilyTable table = familyTable();
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(instance, table, "I1", EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE"));
		PersistenceServerHelper.manager.insert(link);
		try {
			PersistenceHelper.manager.delete(table);
			fail();
		} catch (EPMNonOverrideableConflictException expected) {
		} finally {
			for (Persistable each : new Persistable[] { link, instance, table, table.getMaster() })
				PersistenceServerHelper.manager.remove(each);
		}
	}

	@Test
	public void familyWithoutMasterCheckIsComplete() throws Exception {
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber("F" + System.nanoTime());
		PersistenceServerHelper.manager.insert(master);
		EPMDocument instance = EPMDocument.newEPMDocument();
		instance.setMaster(master);
		PersistenceServerHelper.manager.insert(instance);
		EPMSepFamilyTable table = familyTable();
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(instance, table, "I1", EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE"));
		PersistenceServerHelper.manager.insert(link);
		try {
			assertTrue(new EPMFamily(table, new ArrayList(Arrays.asList(instance))).isComplete());
		} finally {
			for (Persistable each : new Persistable[] { link, instance, master, table, table.getMaster() })
				PersistenceServerHelper.manager.remove(each);
		}
	}
}
