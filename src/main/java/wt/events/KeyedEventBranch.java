package wt.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyedEventBranch
{
	private final String eventKey;
	private String eventClassname;
	private String eventType;
	private final List<KeyedEventListener> listeners = new CopyOnWriteArrayList<KeyedEventListener>();

	public KeyedEventBranch(String eventKey) {
		this.eventKey = eventKey;
	}

	public KeyedEventBranch(String eventKey, String eventClassname, String eventType) {
		this(eventKey);
		this.eventClassname = eventClassname;
		this.eventType = eventType;
	}

	public String getEventKey() {
		return eventKey;
	}

	public String getEventClassname() {
		return eventClassname;
	}

	public String getEventType() {
		return eventType;
	}

	void describe(String eventClassname, String eventType) {
		if (this.eventClassname == null) {
			this.eventClassname = eventClassname;
			this.eventType = eventType;
		}
	}

	public void addListener(KeyedEventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public boolean removeListener(KeyedEventListener listener) {
		return listeners.remove(listener);
	}

	public List<KeyedEventListener> getListeners() {
		return listeners;
	}

	@Override
	public String toString() {
		return eventKey + " (" + listeners.size() + " listeners)";
	}
}
