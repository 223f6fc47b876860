package wt.events.eventNotificationDelegates;

import java.io.Serializable;
import java.util.HashMap;

import wt.fc.ObjectIdentifier;

public class DelegateObjectAttributeValuesCache implements Serializable
{
	static final long serialVersionUID = 1;

	private final HashMap<Class, HashMap<ObjectIdentifier, Object>> valuesByDelegate = new HashMap<Class, HashMap<ObjectIdentifier, Object>>();

	public DelegateObjectAttributeValuesCache() {
	}

	public HashMap<ObjectIdentifier, Object> get(Class delegateClass) {
		return get(delegateClass, false);
	}

	public synchronized HashMap<ObjectIdentifier, Object> get(Class delegateClass, boolean create) {
		HashMap<ObjectIdentifier, Object> values = valuesByDelegate.get(delegateClass);
		if (values == null && create) {
			values = new HashMap<ObjectIdentifier, Object>();
			valuesByDelegate.put(delegateClass, values);
		}
		return values;
	}
}
