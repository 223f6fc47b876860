package wt.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.InProcessServer;

/**
 * Loads a series document the way LoadFileBasedSeries -load does and reads it back as -read does,
 * through the series service started in this JVM against the database of db.properties.
 */
public class LoadFileBasedSeriesTest {

	private static final String VALID = "<seriesList><series name=\"TestLetters\"><value>A</value><value>B</value></series></seriesList>";
	private static final String REPEATED = "<seriesList><series name=\"TestLetters\"><value>A</value><value>A</value></series></seriesList>";

	@Test
	public void loadsAndReadsBackTheSeries() throws Exception {
		InProcessServer.start();
		try {
			assertTrue(LoadFileBasedSeries.processLoad(VALID));
			assertEquals(VALID, LoadFileBasedSeries.processRead());
			assertFalse(LoadFileBasedSeries.processLoad(REPEATED));
			assertEquals(VALID, LoadFileBasedSeries.processRead());
		}
		finally {
			InProcessServer.stop();
		}
	}
}
