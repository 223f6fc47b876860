package wt.services;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.events.KeyedEventListener;
import wt.events.StandardKeyedEventDispatcher;
import wt.log4j.LogR;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class StandardManagerService extends ManagerServiceFactory
{
	public static final String SERVICES_FILE = "wt.services.properties";
	public static final String SERVICE_PREFIX = "wt.services.service.";

	private static final String RESOURCE = "wt.services.servicesResource";
	private static final Logger logger = LogR.getLogger(StandardManagerService.class.getName());

	private final StandardKeyedEventDispatcher dispatcher = new StandardKeyedEventDispatcher();
	private final Map<Class<?>, Manager> managers = new ConcurrentHashMap<Class<?>, Manager>();
	private final List<Manager> startupOrder = Collections.synchronizedList(new ArrayList<Manager>());
	private volatile boolean started;

	public StandardManagerService() {
	}

	protected void initialize() throws WTException {
	}

	public synchronized void startup() throws WTException {
		if (started) {
			return;
		}
		started = true;
		List<Manager> created = new ArrayList<Manager>();
		for (String entry : readServiceEntries()) {
			Manager manager = createManager(entry);
			if (manager != null) {
				created.add(manager);
			}
		}
		for (Manager manager : created) {
			try {
				manager.registerEvents(this);
			}
			catch (RuntimeException | LinkageError e) {
				logger.error(WTMessage.getLocalizedMessage(RESOURCE, servicesResource.SERVICE_START_FAILED, new Object[] {manager.getName()}), e);
			}
		}
		for (Manager manager : created) {
			try {
				manager.startup();
				startupOrder.add(manager);
				logger.info(WTMessage.getLocalizedMessage(RESOURCE, servicesResource.SERVICE_STARTED, new Object[] {manager.getName()}));
			}
			catch (Exception | LinkageError e) {
				managers.values().removeIf(m -> m == manager);
				logger.error(WTMessage.getLocalizedMessage(RESOURCE, servicesResource.SERVICE_START_FAILED, new Object[] {manager.getName()}), e);
			}
		}
		dispatchVetoableEvent(new StandardManagerServiceEvent(StandardManagerServiceEvent.ALL_SERVICES_STARTED, this),
				StandardManagerServiceEvent.generateEventKey(StandardManagerServiceEvent.ALL_SERVICES_STARTED));
	}

	public synchronized void shutdown() {
		List<Manager> running;
		synchronized (startupOrder) {
			running = new ArrayList<Manager>(startupOrder);
			startupOrder.clear();
		}
		Collections.reverse(running);
		for (Manager manager : running) {
			try {
				manager.shutdown();
			}
			catch (Exception | LinkageError e) {
				logger.error(WTMessage.getLocalizedMessage(RESOURCE, servicesResource.SERVICE_SHUTDOWN_FAILED, new Object[] {manager.getName()}), e);
			}
		}
		managers.clear();
		started = false;
	}

	public Manager getManager(Class systemService) {
		Manager manager = managers.get(systemService);
		if (manager == null && systemService != null) {
			for (Manager candidate : managers.values()) {
				if (systemService.isInstance(candidate)) {
					managers.put(systemService, candidate);
					return candidate;
				}
			}
		}
		return manager;
	}

	public Manager getManager(Class systemService, Object platform) {
		return getManager(systemService);
	}

	public void addEventBranch(String eventKey, String eventClassname, String eventType) {
		dispatcher.addEventBranch(eventKey, eventClassname, eventType);
	}

	public void addEventListener(KeyedEventListener listener, String eventKey) {
		dispatcher.addEventListener(listener, eventKey);
	}

	public void removeEventListener(KeyedEventListener listener, String eventKey) {
		dispatcher.removeEventListener(listener, eventKey);
	}

	public void dispatchEvent(Object event, String eventKey) {
		dispatcher.dispatchEvent(event, eventKey);
	}

	public void dispatchVetoableEvent(Object event, String eventKey) throws WTException {
		dispatcher.dispatchVetoableEvent(event, eventKey);
	}

	public void dispatchVetoableMultiObjectEvent(Object event, String eventKey) throws WTException {
		dispatcher.dispatchVetoableMultiObjectEvent(event, eventKey);
	}

	private List<String> readServiceEntries() throws WTException {
		Properties entries = new Properties();
		try {
			URL url = WTContext.getResourceLoader().getResource(SERVICES_FILE);
			if (url != null) {
				try (InputStream in = url.openStream()) {
					entries.load(in);
				}
			}
			entries.putAll(WTProperties.getLocalProperties());
		}
		catch (IOException e) {
			throw new WTException(e, RESOURCE, servicesResource.SERVICES_FILE_UNREADABLE, new Object[] {SERVICES_FILE});
		}
		TreeMap<Integer, String> ordered = new TreeMap<Integer, String>();
		for (String key : entries.stringPropertyNames()) {
			if (!key.startsWith(SERVICE_PREFIX)) {
				continue;
			}
			String value = entries.getProperty(key).trim();
			try {
				ordered.put(Integer.valueOf(key.substring(SERVICE_PREFIX.length())), value);
			}
			catch (NumberFormatException e) {
				logger.error(WTMessage.getLocalizedMessage(RESOURCE, servicesResource.BAD_SERVICE_ORDER, new Object[] {key}));
			}
		}
		return new ArrayList<String>(ordered.values());
	}

	private Manager createManager(String entry) {
		int slash = entry.indexOf('/');
		String interfaceName = (slash < 0 ? entry : entry.substring(0, slash)).trim();
		String className = (slash < 0 ? entry : entry.substring(slash + 1)).trim();
		Class<?> serviceInterface;
		Class<?> serviceClass;
		try {
			serviceInterface = Class.forName(interfaceName);
			serviceClass = Class.forName(className);
		}
		catch (ClassNotFoundException | LinkageError e) {
			logger.warn(WTMessage.getLocalizedMessage(RESOURCE, servicesResource.SERVICE_NOT_IN_BUILD, new Object[] {entry, e.toString()}));
			return null;
		}
		try {
			Manager manager = newManager(serviceClass);
			if (manager instanceof StandardManager) {
				((StandardManager) manager).setManagerService(this);
			}
			managers.put(serviceInterface, manager);
			return manager;
		}
		catch (Exception | LinkageError e) {
			Throwable cause = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
			logger.error(WTMessage.getLocalizedMessage(RESOURCE, servicesResource.SERVICE_START_FAILED, new Object[] {className}), cause);
			return null;
		}
	}

	private static Manager newManager(Class<?> serviceClass) throws Exception {
		try {
			Method factory = serviceClass.getMethod("new" + serviceClass.getSimpleName());
			if (Modifier.isStatic(factory.getModifiers())) {
				return (Manager) factory.invoke(null);
			}
		}
		catch (NoSuchMethodException e) {
			logger.debug("No factory method on " + serviceClass.getName());
		}
		Manager manager = (Manager) serviceClass.getDeclaredConstructor().newInstance();
		if (manager instanceof StandardManager) {
			((StandardManager) manager).initialize();
		}
		return manager;
	}
}
