package wt.events;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardKeyedEventDispatcher
{
	private static final String KEY_SEPARATOR = "/";
	private static final String ANY_TARGET = "*";
	private static final Logger logger = LogR.getLogger(StandardKeyedEventDispatcher.class.getName());

	private static final Map<Class<?>, Boolean> MULTI_OBJECT_FORMS = new ConcurrentHashMap<Class<?>, Boolean>();

	private final Map<String, KeyedEventBranch> branches = new ConcurrentHashMap<String, KeyedEventBranch>();

	public static String generateEventKey(String[] keyParts) {
		StringBuilder key = new StringBuilder(ANY_TARGET);
		for (int i = 0; i < keyParts.length; i++) {
			key.append(KEY_SEPARATOR).append(keyParts[i]);
		}
		return key.toString();
	}

	public KeyedEventBranch addEventBranch(String eventKey, String eventClassname, String eventType) {
		KeyedEventBranch branch = getBranch(eventKey);
		branch.describe(eventClassname, eventType);
		return branch;
	}

	public void addEventListener(KeyedEventListener listener, String eventKey) {
		KeyedEventBranch branch = getBranch(eventKey);
		branch.addListener(listener);
		try {
			listener.setKeyedEventBranch(branch);
		}
		catch (WTPropertyVetoException e) {
			logger.debug("Listener " + listener + " keeps its branch for " + eventKey, e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Added listener " + listener + " for " + eventKey);
		}
	}

	public void removeEventListener(KeyedEventListener listener, String eventKey) {
		KeyedEventBranch branch = branches.get(eventKey);
		if (branch != null) {
			branch.removeListener(listener);
		}
	}

	public Collection<KeyedEventBranch> getBranches() {
		return branches.values();
	}

	public void dispatchEvent(Object event, String eventKey) {
		KeyedEventBranch branch = branches.get(eventKey);
		if (branch == null) {
			return;
		}
		for (KeyedEventListener listener : branch.getListeners()) {
			try {
				listener.notifyEvent(event);
			}
			catch (RuntimeException e) {
				logger.error("Listener " + listener + " failed on " + eventKey, e);
			}
		}
	}

	public void dispatchVetoableEvent(Object event, String eventKey) throws WTException {
		KeyedEventBranch branch = branches.get(eventKey);
		if (branch == null) {
			return;
		}
		for (KeyedEventListener listener : branch.getListeners()) {
			try {
				listener.notifyVetoableEvent(event);
				if (listener instanceof KeyedEventListenerAdapter && ((KeyedEventListenerAdapter) listener).hearsBothForms() && hasMultiObjectForm(event)) {
					listener.notifyVetoableMultiObjectEvent(((KeyedEvent) event).toMultiObjectEvent());
				}
			}
			catch (Exception e) {
				throw veto(e);
			}
		}
	}

	private static boolean hasMultiObjectForm(Object event) {
		if (!(event instanceof KeyedEvent) || !(((KeyedEvent) event).getEventTarget() instanceof Persistable)) {
			return false;
		}
		return MULTI_OBJECT_FORMS.computeIfAbsent(event.getClass(), cls -> {
			try {
				cls.getConstructor(String.class, Object.class);
				return Boolean.TRUE;
			}
			catch (NoSuchMethodException e) {
				return Boolean.FALSE;
			}
		}).booleanValue();
	}

	public void dispatchVetoableMultiObjectEvent(Object event, String eventKey) throws WTException {
		KeyedEventBranch branch = branches.get(eventKey);
		if (branch == null) {
			return;
		}
		for (KeyedEventListener listener : branch.getListeners()) {
			try {
				listener.notifyVetoableMultiObjectEvent(event);
			}
			catch (Exception e) {
				throw veto(e);
			}
		}
	}

	private KeyedEventBranch getBranch(String eventKey) {
		return branches.computeIfAbsent(eventKey, KeyedEventBranch::new);
	}

	private static WTException veto(Exception e) {
		if (e instanceof WTException) {
			return (WTException) e;
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		return new WTException(e);
	}
}
