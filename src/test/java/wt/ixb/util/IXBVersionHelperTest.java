package wt.ixb.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs IXBVersionHelper as the README does, in its own JVM with the ixb debug output on: it prints the iteration
 * identifier reached after each number of increments of a new series.
 */
public class IXBVersionHelperTest {

	@Test
	public void printsIterationSeries() throws Exception {
		String out = new ChildJvm(null).run("-Dwt.ixb.util.debug=true", IXBVersionHelper.class.getName());
		assertEquals("0\nIXBVersionHelper: 0=1\nIXBVersionHelper: 1=2\nIXBVersionHelper: 2=3\nIXBVersionHelper: 3=4\n"
				+ "IXBVersionHelper: 10=11\nIXBVersionHelper: 100=101\nIXBVersionHelper: 500=501", out.trim());
	}
}
