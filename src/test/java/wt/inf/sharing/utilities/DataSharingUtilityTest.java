package wt.inf.sharing.utilities;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.folder.SubFolder;
import wt.inf.sharing.SharedContainerMap;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.pom.PersistentObjectManager;
import wt.pom.WTConnection;

/**
 * Runs the query of DataSharingUtility's report in this JVM (services started as a method server does): its own SQL
 * over SHAREDCONTAINERMAP and the IDA2A2 columns finds a share whose target folder doesn't exist.
 */
public class DataSharingUtilityTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void shareWithAMissingTargetFolderIsReported() throws Exception {
		WTConnection connection = PersistentObjectManager.getUserConnection();
		for (Class folder : new Class[] { SubFolder.class, Cabinet.class })
			connection.getPds().ensureTable(connection, SQLDatabasePds.getTableName(folder), new SQLPersistenceMap(SQLPersistenceMap.newInstance(folder)));
		SharedContainerMap map = SharedContainerMap.newSharedContainerMap();
		map.setTargetFolderRef(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(SubFolder.class, Long.MAX_VALUE)));
		PersistenceServerHelper.manager.insert(map);
		try {
			Method query = DataSharingUtility.class.getDeclaredMethod("getSharedContainerMapsMissingTargetContext");
			query.setAccessible(true);
			WTCollection found = (WTCollection) query.invoke(null);
			assertTrue(found.toString(), found.contains(map));
		} finally {
			PersistenceServerHelper.manager.remove(map);
		}
	}
}
