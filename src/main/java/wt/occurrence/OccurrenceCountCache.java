package wt.occurrence;

import java.util.HashMap;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class OccurrenceCountCache {

	private final Class occurrenceClass;
	private final Map<Object, Integer> counts = new HashMap<Object, Integer>();

	private OccurrenceCountCache(Class occurrenceClass) {
		this.occurrenceClass = occurrenceClass;
	}

	public static OccurrenceCountCache getCountCache(String name, Class occurrenceClass) {
		MethodContext context = MethodContext.getContext();
		String key = name + "." + occurrenceClass.getName();
		OccurrenceCountCache cache = (OccurrenceCountCache) context.get(key);
		if (cache == null) {
			cache = new OccurrenceCountCache(occurrenceClass);
			context.put(key, cache);
		}
		return cache;
	}

	public int getCount(OccurrenceableLink link) throws WTException {
		Object key = keyOf(link);
		Integer count = counts.get(key);
		if (count == null) {
			count = Integer.valueOf(storedCount(link));
			counts.put(key, count);
		}
		return count.intValue();
	}

	public void incrementCount(OccurrenceableLink link, int count) throws WTException {
		counts.put(keyOf(link), Integer.valueOf(getCount(link) + count));
	}

	private static Object keyOf(OccurrenceableLink link) {
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(link);
		return oid != null ? oid : link;
	}

	private int storedCount(OccurrenceableLink link) throws WTException {
		if (!PersistenceHelper.isPersistent(link))
			return 0;
		QuerySpec spec = new QuerySpec(occurrenceClass);
		spec.appendWhere(new SearchCondition(occurrenceClass, "linkReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(link).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(spec).size();
	}
}
