package wt.epm.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.structure.EPMIDGroup;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;

/**
 * Starts the services of wt.services.properties in this JVM and runs an ObjectQuery through
 * EPMQueryUtility.query, which calls the stored function EPMQueryPK.findObjectIds.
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
}
