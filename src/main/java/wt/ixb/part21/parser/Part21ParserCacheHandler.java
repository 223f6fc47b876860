package wt.ixb.part21.parser;

import java.util.Map;
import java.util.WeakHashMap;

public class Part21ParserCacheHandler {

	private static final Map<Object, Part21ParserCache> caches = new WeakHashMap<Object, Part21ParserCache>();

	public static synchronized Part21ParserCache getCacheInstance(Object context) {
		Part21ParserCache cache = caches.get(context);
		if (cache == null) {
			cache = new Part21ParserCache();
			caches.put(context, cache);
		}
		return cache;
	}
}
