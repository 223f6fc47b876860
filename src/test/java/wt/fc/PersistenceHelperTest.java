package wt.fc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Class name mappings configured with the zero-padded suffixes of PersistenceHelper's documentation map a stored
 * class name to the class that now stands for it.
 */
public class PersistenceHelperTest {

	static {
		System.setProperty("wt.fc.PersistenceHelper.classNameMapping.pattern.01", "\\A(janeiro)\\p{Space}(2003)\\z");
		System.setProperty("wt.fc.PersistenceHelper.classNameMapping.replacement.01", "wt.fc.Persistable");
	}

	@Test
	public void zeroPaddedMappingApplies() {
		assertEquals(Persistable.class, PersistenceHelper.getClass("janeiro 2003"));
	}

	@Test
	public void shortValueIsNotTruncated() {
		assertEquals("abc", PersistenceHelper.truncateStoredLength(new Object(), "abc", 10));
	}
}
