package wt.ixb.handlers.netmarkets;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.facade.ixb.IxbDocument;
import wt.ixb.publicforapps.IxbHelper;

/**
 * An NmLoader file hands each tag's values to the method its handler attribute names, also when the import has no
 * target container.
 */
public class CsvIxHandlerTest {

	private static String loaded;

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	public static boolean record(Hashtable nv, Hashtable cmdLine, Vector returnObjects) {
		loaded = (String) nv.get("value");
		return true;
	}

	@Test
	public void aTagLoadsWithoutATargetContainer() throws Exception {
		String xml = "<?xml version=\"1.0\"?><!DOCTYPE NmLoader [<!ELEMENT NmLoader (csvRecord*)><!ELEMENT csvRecord (csvvalue)>"
				+ "<!ATTLIST csvRecord handler CDATA #REQUIRED><!ELEMENT csvvalue (#PCDATA)>]><NmLoader><csvRecord handler=\""
				+ CsvIxHandlerTest.class.getName() + ".record\"><csvvalue>one</csvvalue></csvRecord></NmLoader>";
		IxbDocument document = IxbHelper.newIxbDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
		new CsvIxHandler().createObject(document, IxbHelper.newImporter(null, null, IxbHelper.STANDARD_DTD, document, false, true));
		assertEquals("one", loaded);
	}
}
