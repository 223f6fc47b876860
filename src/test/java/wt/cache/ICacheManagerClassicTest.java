package wt.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Watches a cache through its management bean: the oversized check looks at the entry that the
 * configured share of the cache is older than, and compares its age and the hits since it.
 */
public class ICacheManagerClassicTest {

	@Test
	public void reportsOversizedCache() throws Exception {
		ICache cache = new ICache(10);
		for (int i = 0; i < 4; i++)
			cache.put(Integer.valueOf(i), "v" + i);
		for (int i = 0; i < 8; i++)
			cache.get(Integer.valueOf(3));
		ICacheManagerClassic manager = new ICacheManagerClassic(cache, "wt.cache.ICacheManagerClassicTest");
		try {
			manager.setPercentCacheTooOldLimit(0.5f);
			manager.setOversizedTimeThreshold(0);
			manager.setOversizedHitRatioThreshold(2);
			assertTrue(manager.doOversizedCheck());
			manager.setOversizedHitRatioThreshold(3);
			assertFalse(manager.doOversizedCheck());
			manager.setOversizedHitRatioThreshold(2);
			manager.setOversizedTimeThreshold(3600);
			assertFalse(manager.doOversizedCheck());
			manager.clear();
			assertEquals(0, cache.size());
			assertFalse(manager.doOversizedCheck());
		} finally {
			manager.deregister();
		}
	}
}
