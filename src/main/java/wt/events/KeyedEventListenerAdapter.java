package wt.events;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.util.WTPropertyVetoException;

public class KeyedEventListenerAdapter implements KeyedEventListener
{
	private static final Map<Class<?>, boolean[]> OVERRIDES = new ConcurrentHashMap<Class<?>, boolean[]>();
	private static final Map<Class<?>, Boolean> MAP_SPLITTERS = new ConcurrentHashMap<Class<?>, Boolean>();

	private KeyedEventBranch keyedEventBranch;

	public KeyedEventListenerAdapter() {
	}

	public KeyedEventBranch getKeyedEventBranch() {
		return keyedEventBranch;
	}

	public void setKeyedEventBranch(KeyedEventBranch eventBranch) throws WTPropertyVetoException {
		keyedEventBranch = eventBranch;
	}

	public void notifyEvent(Object event) {
	}

	public void notifyMultiObjectEvent(Object event) {
	}

	public void notifyVetoableEvent(Object event) throws Exception {
		if (overrides()[1] && event instanceof KeyedEvent && ((KeyedEvent) event).getEventTarget() instanceof Persistable) {
			notifyVetoableMultiObjectEvent(((KeyedEvent) event).toMultiObjectEvent());
		}
	}

	public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
		if (!overrides()[0] || !(event instanceof KeyedEvent)) {
			return;
		}
		KeyedEvent keyedEvent = (KeyedEvent) event;
		if (keyedEvent.getEventTarget() instanceof WTCollection || (keyedEvent.getEventTarget() instanceof Map && splitsMaps(keyedEvent.getClass()))) {
			KeyedEvent[] singles = keyedEvent.toSingleObjectEvents();
			for (int i = 0; i < singles.length; i++) {
				notifyVetoableEvent(singles[i]);
			}
		}
		else {
			notifyVetoableEvent(event);
		}
	}

	boolean hearsBothForms() {
		return overrides()[0] && overrides()[1];
	}

	private boolean[] overrides() {
		Class<?> cls = getClass();
		boolean[] result = OVERRIDES.get(cls);
		if (result == null) {
			result = new boolean[] {isOverridden(cls, "notifyVetoableEvent"), isOverridden(cls, "notifyVetoableMultiObjectEvent")};
			OVERRIDES.put(cls, result);
		}
		return result;
	}

	private static boolean splitsMaps(Class<?> eventClass) {
		return MAP_SPLITTERS.computeIfAbsent(eventClass, cls -> {
			try {
				return Boolean.valueOf(cls.getMethod("toSingleObjectEvents").getDeclaringClass() != KeyedEvent.class);
			}
			catch (NoSuchMethodException e) {
				return Boolean.FALSE;
			}
		}).booleanValue();
	}

	private static boolean isOverridden(Class<?> cls, String methodName) {
		try {
			Method method = cls.getMethod(methodName, Object.class);
			return method.getDeclaringClass() != KeyedEventListenerAdapter.class;
		}
		catch (NoSuchMethodException e) {
			return false;
		}
	}
}
