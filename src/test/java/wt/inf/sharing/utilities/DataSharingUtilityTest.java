package wt.inf.sharing.utilities;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.SubFolder;
import wt.inf.sharing.SharedContainerMap;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.pom.PersistentObjectManager;
import wt.pom.WTConnection;

/**
 * Stores a share whose target folder doesn't exist, then runs DataSharingUtility as the README does against a server
 * manager on port 5595 and the web application in Jetty (the services of this JVM stopped again): it signs in with
 * the user name and password typed on its standard input, and its report (menu choice 1, its own SQL over
 * SHAREDCONTAINERMAP and the IDA2A2 columns) lists the share before choice 3 ends it.
 */
public class DataSharingUtilityTest {

	@Test
	public void reportListsAShareWithAMissingTargetFolder() throws Exception {
		InProcessServer.start();
		WTConnection connection = PersistentObjectManager.getUserConnection();
		for (Class folder : new Class[] { SubFolder.class, Cabinet.class })
			connection.getPds().ensureTable(connection, SQLDatabasePds.getTableName(folder), new SQLPersistenceMap(SQLPersistenceMap.newInstance(folder)));
		SharedContainerMap map = SharedContainerMap.newSharedContainerMap();
		map.setTargetFolderRef(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(SubFolder.class, Long.MAX_VALUE)));
		PersistenceServerHelper.manager.insert(map);
		InProcessServer.stop();
		ChildJvm jvm = new ChildJvm("5595");
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			String text = jvm.signedInClient(jetty, Arrays.asList("1", "3"), DataSharingUtility.class.getName());
			assertTrue(text, text.contains("wt.inf.sharing.SharedContainerMap:" + PersistenceHelper.getObjectIdentifier(map).getId() + " - "));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
				Properties db = new Properties();
				try (InputStream in = DataSharingUtilityTest.class.getResourceAsStream("/db.properties")) {
					db.load(in);
				}
				try (Connection jdbc = DriverManager.getConnection(db.getProperty("wt.pom.jdbc.url"), db.getProperty("wt.pom.dbUser"),
						db.getProperty("wt.pom.dbPassword")); PreparedStatement delete = jdbc.prepareStatement("DELETE FROM SHAREDCONTAINERMAP WHERE IDA2A2 = ?")) {
					delete.setLong(1, PersistenceHelper.getObjectIdentifier(map).getId());
					delete.executeUpdate();
				}
			}
		}
	}
}
