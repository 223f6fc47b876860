package wt.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import wt.InProcessServer;

/**
 * Loads a series file holding multi-byte characters the way LoadFileBasedSeries -load does and reads it back.
 */
public class LoadFileBasedSeriesFileTest {

	@Test
	public void loadsAFileWithMultiByteCharacters() throws Exception {
		String umlauts = "<seriesList><series name=\"TestUmlauts\"><value>\u00c4</value><value>\u00d6</value></series></seriesList>";
		File file = File.createTempFile("series", ".xml");
		Files.write(file.toPath(), umlauts.getBytes(StandardCharsets.UTF_8));
		InProcessServer.start();
		try {
			LoadFileBasedSeries.processLoadFile(file.getAbsolutePath());
			assertEquals(umlauts, LoadFileBasedSeries.processRead());
		}
		finally {
			InProcessServer.stop();
			file.delete();
		}
	}

	@Test
	public void loadHookReportsAMissingFileAsFailed() throws Exception {
		Hashtable tokens = new Hashtable();
		tokens.put("fileName", "noSuchSeriesFile.xml");
		assertFalse(LoadFileBasedSeries.createFileBasedBegin(tokens, new Hashtable(), new Vector()));
	}
}
