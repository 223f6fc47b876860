package wt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.session.SessionServerHelper;

/**
 * Runs DataFormatUtil without arguments as a child JVM (it prints its usage), and in this JVM
 * (services started as a method server does) adds a data format and updates it the way its -add
 * and -update do, through the data format loader.
 */
public class DataFormatUtilTest {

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
	public void withoutArgumentsPrintsUsage() throws Exception {
		String out = new ChildJvm(null).run("wt.content.DataFormatUtil");
		assertTrue(out, out.startsWith("1\n") && out.contains("Usage: java wt.content.DataFormatUtil [-add] [-update]"));
	}

	@Test
	public void addedFormatIsFoundByExtensionAndUpdated() throws Exception {
		String name = "Test Format " + System.nanoTime();
		String ext = "Q" + Long.toString(System.nanoTime(), 36).toUpperCase();
		Hashtable format = new Hashtable();
		format.put("formatName", name);
		format.put("mimeType", "text/x-test");
		format.put("description", "a test format");
		format.put("indexable", "false");
		format.put("fileFormatOnly", "true");
		format.put("standardIconStr", "wt/clients/images/generic.gif");
		format.put("extensions", ext + "A " + ext + "B");
		assertTrue(DataFormatUtil._createDataFormat(format, new Hashtable(), new Vector()));
		DataFormat stored = ContentHelper.service.getFormatByName(name);
		try {
			assertEquals(name, ContentHelper.service.getDataFormatForExtension(ext + "B").getFormatName());
			format.put("mimeType", "text/x-test2");
			format.put("extensions", ext + "C " + ext + "A " + ext + "B");
			assertTrue(DataFormatUtil._updateDataFormat(format, new Hashtable(), new Vector()));
			assertEquals("text/x-test2", ContentHelper.service.getFormatByName(name).getMimeType());
			assertEquals(name, ContentHelper.service.getDataFormatForExtension(ext + "C").getFormatName());
		} finally {
			PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(stored));
		}
	}
}
