package wt.tools.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MakeJarTest {

	@Test
	public void reportsItselfObsolete() {
		try {
			MakeJar.main(new String[0]);
			fail("MakeJar ran");
		}
		catch (UnsupportedOperationException e) {
			assertEquals("wt.tools.boot.MakeJar is obsolete and can no longer be run.", e.getMessage());
		}
	}
}
