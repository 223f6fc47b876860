package wt.epm.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.familytable.EPMParameterDefinition;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.structure.EPMIDGroup;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;

/**
 * Starts the services of wt.services.properties in this JVM and runs an ObjectQuery through
 * EPMQueryUtility.query, which calls the stored function EPMQueryPK.findObjectIds; the parameter
 * definitions of a family table are found by its master.
 */
public class EPMQueryUtilityTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsStoredObjectIds() throws Exception {
		EPMIDGroup group = new EPMIDGroup();
		group = (EPMIDGroup) PersistenceHelper.manager.store(group);
		try {
			ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(group);
			ObjectQuery query = new ObjectQuery(EPMIDGroup.class, "thePersistInfo.theObjectIdentifier.id",
					new long[] { oid.getId(), -1L });
			List found = EPMQueryUtility.query(query);
			assertEquals(Collections.singletonList(oid), found);
		} finally {
			PersistenceHelper.manager.delete(group);
		}
	}

	@Test
	public void findsParameterDefinitionsByFamilyTableMaster() throws Exception {
		EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster("ft" + System.nanoTime(),
				EPMAuthoringAppType.toEPMAuthoringAppType("PROE"));
		PersistenceServerHelper.manager.insert(master);
		EPMParameterDefinition definition = EPMParameterDefinition.newEPMParameterDefinition("d", 1, 1, 1, master);
		PersistenceServerHelper.manager.insert(definition);
		try {
			QueryResult found = EPMQueryHelper.lookupParameterDefinitions(Collections.singleton(EPMSepFamilyTable.newEPMSepFamilyTable(master, null)));
			assertEquals(1, found.size());
			assertEquals(PersistenceHelper.getObjectIdentifier(definition), PersistenceHelper.getObjectIdentifier((EPMParameterDefinition) found.nextElement()));
		} finally {
			PersistenceServerHelper.manager.remove(definition);
			PersistenceServerHelper.manager.remove(master);
		}
	}
}
