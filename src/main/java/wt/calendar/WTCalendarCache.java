package wt.calendar;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class WTCalendarCache {

	private final ConcurrentHashMap<Object, Object> entries = new ConcurrentHashMap<Object, Object>();

	public Object get(Object key) {
		return entries.get(key);
	}

	public void put(Object key, Object value) {
		if (key != null && value != null)
			entries.put(key, value);
	}

	public void remove(Object key) {
		if (key != null)
			entries.remove(key);
	}

	public void remove(long calendarId) {
		for (Iterator<Object> it = entries.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (key instanceof StartEndKey && ((StartEndKey) key).getId() == calendarId)
				it.remove();
		}
	}

	public void clear() {
		entries.clear();
	}
}
