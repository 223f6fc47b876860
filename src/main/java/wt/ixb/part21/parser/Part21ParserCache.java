package wt.ixb.part21.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Part21ParserCache {

	private final Map<String, Class<?>> classMap = Collections.synchronizedMap(new HashMap<String, Class<?>>());
	private final Set<String> rootClassesList = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> rootObjectList = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Object> numberObjectMap = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, String> unresolvedComplexEntityMap = Collections.synchronizedMap(new HashMap<String, String>());
	private final List<String> unresolvedObjectList = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Entity class by lower-cased entity name.
	 */
	public Map<String, Class<?>> getClassMap() {
		return classMap;
	}

	public boolean verifyInRootClassesList(String className) {
		return rootClassesList.contains(className.toLowerCase());
	}

	public void addKeyToRootObjectList(String key) {
		rootObjectList.add(key);
	}

	public void putNumberObjectMap(String key, Object parsedObject, Class<?> clz, boolean isRoot) {
		numberObjectMap.put(key, parsedObject);
	}

	public Object getValueFromNumberObjectMap(String key, boolean isRoot) {
		return numberObjectMap.get(key);
	}

	public String getValueFromUnresolvedComplexEntityMap(String key) {
		return unresolvedComplexEntityMap.get(key);
	}

	public void putUnresolvedObjectList(String entry) {
		unresolvedObjectList.add(entry);
	}

	public Iterator<String> returnIteratorForUnresolvedObjectList() {
		synchronized (unresolvedObjectList) {
			return new ArrayList<String>(unresolvedObjectList).iterator();
		}
	}
}
