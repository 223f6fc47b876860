package wt.epm.query;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.structure.EPMIDGroup;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.Persistable;

/**
 * Starts the services of wt.services.properties in this JVM and runs a query of the EPM query
 * language without a config spec through the POM processor.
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
}
