package wt.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class CacheTest {

	@Test
	public void anEntryWithANullValueIsFoundAndRemovedThroughTheKeySet() {
		Cache cache = new Cache(4);
		cache.put("b", "B");
		cache.put("a", null);
		assertTrue(cache.containsValue("B"));
		assertTrue(cache.keySet().remove("a"));
		assertFalse(cache.containsKey("a"));
	}

	@Test
	public void aCacheMadeFromAnEmptyMapTakesPutsAndLookups() {
		Cache cache = new Cache(new HashMap());
		cache.put("a", "A");
		assertNull(cache.get("a"));
	}
}
