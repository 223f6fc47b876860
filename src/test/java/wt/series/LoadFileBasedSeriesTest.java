package wt.series;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadFileBasedSeriesTest {

	@Test
	public void acceptsWellFormedSeries() throws Exception {
		assertTrue(LoadFileBasedSeries.validateScheme(
				"<seriesList><series name=\"Numeric\"><value>1</value><value>2</value></series>"
				+ "<series name=\"Alpha\"><value>A</value><value>B</value></series></seriesList>"));
	}

	@Test
	public void rejectsRepeatedNamesAndValues() throws Exception {
		assertFalse(LoadFileBasedSeries.validateScheme(
				"<seriesList><series name=\"Numeric\"><value>1</value></series>"
				+ "<series name=\"Numeric\"><value>1</value></series></seriesList>"));
		assertFalse(LoadFileBasedSeries.validateScheme(
				"<seriesList><series name=\"Alpha\"><value>A</value><value>A</value></series></seriesList>"));
	}

	@Test
	public void nothingToLoadIsNotALoad() throws Exception {
		assertFalse(LoadFileBasedSeries.processLoad(null));
	}
}
