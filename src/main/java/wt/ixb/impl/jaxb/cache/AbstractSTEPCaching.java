package wt.ixb.impl.jaxb.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.ixb.impl.jaxb.JAXBUtil;
import wt.util.WTException;

public abstract class AbstractSTEPCaching {

	private final Map<String, Object> cache = new HashMap<String, Object>();

	private final Map<String, List<Object>> keysByTagName = new HashMap<String, List<Object>>();

	private int counter;

	public abstract boolean checkIfObjectTobeAddedToCache(Object object) throws WTException;

	public synchronized Object addToCache(Object object) throws WTException {
		String tagName = JAXBUtil.getXmlTagName(object).getLocalPart();
		String key = JAXBUtil.concatString(tagName, ".", String.valueOf(++counter));
		cache.put(key, object);
		List<Object> keys = keysByTagName.get(tagName);
		if (keys == null) {
			keys = new ArrayList<Object>();
			keysByTagName.put(tagName, keys);
		}
		keys.add(key);
		return key;
	}

	public synchronized Object getFromCache(String key) {
		return cache.get(key);
	}

	public synchronized List getCacheObjects(String tagName) {
		List<Object> keys = keysByTagName.get(tagName);
		List<Object> objects = new ArrayList<Object>();
		if (keys != null) {
			for (Object key : keys) {
				objects.add(cache.get(key));
			}
		}
		return objects;
	}

	synchronized void clear() {
		cache.clear();
		keysByTagName.clear();
	}
}
