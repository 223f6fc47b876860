package wt.util.preference;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;

import org.junit.Test;

public class UpdatePhoneHomePreferencesTest {

	@Test
	public void setsTheDefaultValuesOfThePreferenceFile() throws Exception {
		File file = File.createTempFile("phoneHome", ".properties");
		file.deleteOnExit();
		try (Writer out = new FileWriter(file)) {
			out.write("/phoneHome/optInOut=False\n/phoneHome/systemType=NON_PRODUCTION\n/phoneHome/emailList=\n");
		}
		UpdatePhoneHomePreferences.main(new String[] { "loadPoint=" + file.getPath(), "optIn=True", "type=PRODUCTION",
				"emailAddress=admin@localhost", "customerName=Site", "salesOrderNumber=42" });
		Properties written = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			written.load(in);
		}
		assertEquals("True", written.getProperty("/phoneHome/optInOut"));
		assertEquals("PRODUCTION", written.getProperty("/phoneHome/systemType"));
		assertEquals("admin@localhost", written.getProperty("/phoneHome/emailList"));
		assertEquals(3, written.size());
	}

	@Test(expected = FileNotFoundException.class)
	public void failsWhenThePreferenceFileIsMissing() throws Exception {
		File missing = new File(System.getProperty("java.io.tmpdir"), "phoneHome" + System.nanoTime() + ".properties");
		UpdatePhoneHomePreferences.main(new String[] { "loadPoint=" + missing.getPath(), "optIn=True", "type=PRODUCTION",
				"emailAddress=admin@localhost", "customerName=Site", "salesOrderNumber=42" });
	}
}
