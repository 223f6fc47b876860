package wt.ixb.part21.formatter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import wt.ixb.part21.schema.ComplexEntity;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class ObjectIdGenerator {

	private static final String CONTEXT_KEY = "PART21_ID_GENERATOR";
	private static final String ID_PREFIX = "#";

	private final Map<Object, String> ids;
	private final Set<String> written;
	private long next = 1;

	private ObjectIdGenerator(int capacity) {
		ids = new IdentityHashMap<Object, String>(capacity);
		written = new HashSet<String>(capacity);
	}

	public static synchronized ObjectIdGenerator getIdGenerator(int capacity, Object context) {
		if (!(context instanceof Exporter))
			return new ObjectIdGenerator(capacity);
		try {
			Exporter exporter = (Exporter) context;
			HashMap params = exporter.getContextData().getCustomParams();
			if (params == null) {
				params = new HashMap();
				exporter.getContextData().setCustomParams(params);
			}
			ObjectIdGenerator generator = (ObjectIdGenerator) params.get(CONTEXT_KEY);
			if (generator == null) {
				generator = new ObjectIdGenerator(capacity);
				params.put(CONTEXT_KEY, generator);
			}
			return generator;
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	public synchronized String getId(Object object) {
		String id = ids.get(object);
		if (id != null)
			return id;
		id = ID_PREFIX + next++;
		ids.put(object, id);
		if (object instanceof ComplexEntity) {
			ComplexEntity entity = (ComplexEntity) object;
			for (Object part : entity.getObjects()) {
				String partId = ids.put(part, id);
				if (partId != null)
					entity.addObjectId(partId);
			}
		}
		return id;
	}

	public synchronized boolean isIdExists(String id) {
		return written.contains(id);
	}

	public synchronized boolean isIdExists(Object object) {
		String id = ids.get(object);
		return id != null && written.contains(id);
	}

	public synchronized void updateId(String id) {
		written.add(id);
	}
}
