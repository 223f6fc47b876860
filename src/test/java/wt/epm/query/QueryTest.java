package wt.epm.query;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMContainedObjectType;
import wt.epm.structure.EPMIDGroup;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.Persistable;

/**
 * Starts the services of wt.services.properties in this JVM and runs queries of the EPM query
 * language without a config spec through the POM processor: a plain one, and an outer-joined
 * (a, link, b) triple that keeps the row of b without a link, and a sub-select that reads two tables of
 * the outer query.
 */
public class QueryTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void plainQueryFindsStoredObject() throws Exception {
		EPMIDGroup group = (EPMIDGroup) PersistenceHelper.manager.store(new EPMIDGroup());
		try {
			ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(group);
			Query query = new Query("SELECT g FROM wt.epm.structure.EPMIDGroup g WHERE g.id = :id");
			query.setParam("id", Long.valueOf(oid.getId()));
			List<Object[]> rows = query.executeList();
			assertEquals(1, rows.size());
			assertEquals(oid, PersistenceHelper.getObjectIdentifier((Persistable) rows.get(0)[0]));
		} finally {
			PersistenceHelper.manager.delete(group);
		}
	}

	@Test
	public void outerTripleKeepsRoleWithoutLink() throws Exception {
		EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster("ft" + System.nanoTime(),
				EPMAuthoringAppType.toEPMAuthoringAppType("PROE"));
		PersistenceServerHelper.manager.insert(master);
		EPMSepFamilyTable member = EPMSepFamilyTable.newEPMSepFamilyTable(master, null);
		EPMSepFamilyTable empty = EPMSepFamilyTable.newEPMSepFamilyTable(master, null);
		EPMDocument doc = EPMDocument.newEPMDocument();
		PersistenceServerHelper.manager.insert(member);
		PersistenceServerHelper.manager.insert(empty);
		PersistenceServerHelper.manager.insert(doc);
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(doc, member, "I1", EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE"));
		PersistenceServerHelper.manager.insert(link);
		try {
			Query query = new Query("SELECT f.id FROM +(wt.epm.EPMDocument d, wt.epm.structure.EPMContainedIn l, wt.epm.familytable.EPMSepFamilyTable f)"
					+ " WHERE f.id IN (:ids) AND l.id IS NULL");
			query.setParam("ids", new Long[] { PersistenceHelper.getObjectIdentifier(member).getId(), PersistenceHelper.getObjectIdentifier(empty).getId() });
			List<Object[]> rows = query.executeList();
			assertEquals(1, rows.size());
			assertEquals(PersistenceHelper.getObjectIdentifier(empty).getId(), ((Number) rows.get(0)[0]).longValue());
		} finally {
			for (Persistable each : new Persistable[] { link, doc, member, empty, master })
				PersistenceServerHelper.manager.remove(each);
		}
	}

	@Test
	public void subQueryReadsTwoOuterTables() throws Exception {
		EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster("ft" + System.nanoTime(),
				EPMAuthoringAppType.toEPMAuthoringAppType("PROE"));
		PersistenceServerHelper.manager.insert(master);
		EPMSepFamilyTable member = EPMSepFamilyTable.newEPMSepFamilyTable(master, null);
		EPMSepFamilyTable empty = EPMSepFamilyTable.newEPMSepFamilyTable(master, null);
		EPMDocument doc = EPMDocument.newEPMDocument();
		PersistenceServerHelper.manager.insert(member);
		PersistenceServerHelper.manager.insert(empty);
		PersistenceServerHelper.manager.insert(doc);
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(doc, member, "I1", EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE"));
		PersistenceServerHelper.manager.insert(link);
		try {
			Query query = new Query("SELECT f.id FROM wt.epm.familytable.EPMSepFamilyTable f, wt.epm.EPMDocument d"
					+ " WHERE f.id IN (:ids) AND d.id = :doc AND NOT EXISTS (SELECT 'p' FROM wt.epm.structure.EPMContainedIn l WHERE l.aid = d.id AND l.bid = f.id)");
			query.setParam("ids", new Long[] { PersistenceHelper.getObjectIdentifier(member).getId(), PersistenceHelper.getObjectIdentifier(empty).getId() });
			query.setParam("doc", Long.valueOf(PersistenceHelper.getObjectIdentifier(doc).getId()));
			List<Object[]> rows = query.executeList();
			assertEquals(1, rows.size());
			assertEquals(PersistenceHelper.getObjectIdentifier(empty).getId(), ((Number) rows.get(0)[0]).longValue());
		} finally {
			for (Persistable each : new Persistable[] { link, doc, member, empty, master })
				PersistenceServerHelper.manager.remove(each);
		}
	}
}
