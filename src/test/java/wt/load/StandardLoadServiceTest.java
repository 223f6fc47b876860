package wt.load;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.content.ContentHelper;
import wt.content.DataFormat;
import wt.fc.PersistenceHelper;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Starts the services (the load service among them) in this JVM as a method server does and loads a
 * small comma separated data file through the load service: the map file sends the line's "create"
 * to the data format loader.
 */
public class StandardLoadServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
		SessionServerHelper.manager.setAccessEnforced(false);
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void dataFileLineIsLoadedThroughItsMappedLoader() throws Exception {
		String name = "Load Format " + System.nanoTime();
		DataFormat stored;
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			InProcessServer.load(Arrays.asList("DataFormat~create~wt.content.LoadDataFormat.createDataFormat~formatName~mimeType"),
					Arrays.asList("# a data format", "DataFormat," + name + ",text/x-load"), "DataFormat", new Hashtable());
			stored = ContentHelper.service.getFormatByName(name);
		}
		try {
			assertEquals("text/x-load", stored.getMimeType());
		} finally {
			PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(stored));
		}
	}

	@Test(expected = WTException.class)
	public void xmlLoadOfMissingFileFails() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ServiceFactory.getService(LoadService.class).load("no-such-load-file-" + System.nanoTime() + ".xml", null, null, null, new Hashtable(), null);
		}
	}
}
