package wt.services.applicationcontext.implementation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextException;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.util.WTContext;
import wt.util.WTProperties;

public class DefaultServiceProvider implements ApplicationContextServices
{
	public static final String SERVICE_FILE = "service.properties";

	private static final String SERVICE_PREFIX = "wt.services/svc/default/";
	private static final String RESOURCE_PREFIX = "wt.services/rsc/default/";
	private static final String NULL = "null";
	private static final String SINGLETON = "singleton";

	private static final Logger logger = LogR.getLogger(DefaultServiceProvider.class.getName());

	private static DefaultServiceProvider defaultProvider;

	private final Map<String, String> entries = new ConcurrentHashMap<String, String>();
	private final Map<String, Object> singletons = new ConcurrentHashMap<String, Object>();

	protected DefaultServiceProvider(Properties properties) {
		Map<String, TreeMap<Integer, String>> byPriority = new LinkedHashMap<String, TreeMap<Integer, String>>();
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith(SERVICE_PREFIX) && !key.startsWith(RESOURCE_PREFIX)) {
				continue;
			}
			int slash = key.lastIndexOf('/');
			try {
				Integer priority = Integer.valueOf(key.substring(slash + 1));
				byPriority.computeIfAbsent(key.substring(0, slash), k -> new TreeMap<Integer, String>())
						.put(priority, properties.getProperty(key).trim());
			}
			catch (NumberFormatException e) {
				logger.error("Service entry without numeric priority: " + key);
			}
		}
		for (Map.Entry<String, TreeMap<Integer, String>> entry : byPriority.entrySet()) {
			entries.put(entry.getKey(), entry.getValue().firstEntry().getValue());
		}
	}

	public static synchronized DefaultServiceProvider getDefault() {
		if (defaultProvider == null) {
			Properties properties = new Properties();
			try {
				Enumeration<URL> urls = WTContext.getResourceLoader().getResources(SERVICE_FILE);
				while (urls.hasMoreElements()) {
					try (InputStream in = urls.nextElement().openStream()) {
						properties.load(in);
					}
				}
				properties.putAll(WTProperties.getLocalProperties());
			}
			catch (IOException e) {
				UnableToLoadServiceProperties cause = new UnableToLoadServiceProperties(e, SERVICE_FILE);
				throw new ApplicationContextException(cause, cause.getMessage());
			}
			defaultProvider = new DefaultServiceProvider(properties);
		}
		return defaultProvider;
	}

	public static Object getService(Class serviceType) {
		return getService(serviceType, null, null);
	}

	public static Object getService(Class serviceType, String selector) {
		return getService(serviceType, selector, null);
	}

	public static Object getService(Class serviceType, Object requestor) {
		return getService(serviceType, null, requestor);
	}

	public static Object getService(Class serviceType, String selector, Object requestor) {
		return getDefault().getService(null, requestor, serviceType.getName(), selector);
	}

	public Object getService(ApplicationContextChild child, Object requestor, String serviceName, String selector) {
		String implementation = lookup(SERVICE_PREFIX, serviceName, selector, requestor);
		return create(implementation != null ? implementation : serviceName);
	}

	public Object getConfiguredService(Object requestor, String serviceName, String selector) {
		String implementation = lookup(SERVICE_PREFIX, serviceName, selector, requestor);
		return implementation != null ? create(implementation) : null;
	}

	public String getServiceImplementationName(ApplicationContextChild child, Object requestor, String serviceName, String selector) {
		return lookup(RESOURCE_PREFIX, serviceName, selector, requestor);
	}

	public Map<Object, Object[]> getServicesMap(ApplicationContextChild child, Object[] requestors, String serviceName, String selector) {
		Map<String, List<Object>> byImplementation = new LinkedHashMap<String, List<Object>>();
		for (Object requestor : requestors) {
			String implementation = lookup(SERVICE_PREFIX, serviceName, selector, requestor);
			byImplementation.computeIfAbsent(implementation != null ? implementation : serviceName, k -> new ArrayList<Object>()).add(requestor);
		}
		Map<Object, Object[]> result = new LinkedHashMap<Object, Object[]>();
		for (Map.Entry<String, List<Object>> entry : byImplementation.entrySet()) {
			result.put(new Object[] { create(entry.getKey()) }, entry.getValue().toArray());
		}
		return result;
	}

	private String lookup(String prefix, String serviceName, String selector, Object requestor) {
		String base = prefix + serviceName + "/" + (selector != null ? selector : NULL) + "/";
		if (requestor != null) {
			Class<?> requestorClass = (requestor instanceof Class) ? (Class<?>) requestor : requestor.getClass();
			for (Class<?> type : typeHierarchy(requestorClass)) {
				String value = entries.get(base + type.getName());
				if (value != null) {
					return value;
				}
			}
		}
		return entries.get(base + NULL);
	}

	private static Set<Class<?>> typeHierarchy(Class<?> requestorClass) {
		Set<Class<?>> types = new LinkedHashSet<Class<?>>();
		for (Class<?> type = requestorClass; type != null; type = type.getSuperclass()) {
			types.add(type);
			addInterfaces(type, types);
		}
		return types;
	}

	private static void addInterfaces(Class<?> type, Set<Class<?>> types) {
		for (Class<?> iface : type.getInterfaces()) {
			if (types.add(iface)) {
				addInterfaces(iface, types);
			}
		}
	}

	private Object create(String implementation) {
		int slash = implementation.indexOf('/');
		String className = (slash < 0) ? implementation : implementation.substring(0, slash);
		boolean singleton = slash >= 0 && SINGLETON.equals(implementation.substring(slash + 1).trim());
		if (singleton) {
			Object instance = singletons.get(className);
			if (instance == null) {
				instance = newInstance(className);
				Object previous = singletons.putIfAbsent(className, instance);
				if (previous != null) {
					instance = previous;
				}
			}
			return instance;
		}
		return newInstance(className);
	}

	private static Object newInstance(String className) {
		Class<?> implementationClass;
		try {
			implementationClass = Class.forName(className);
		}
		catch (ClassNotFoundException | LinkageError e) {
			throw new ServiceNotFoundException(e, className);
		}
		try {
			if (implementationClass.isInterface() || Modifier.isAbstract(implementationClass.getModifiers())) {
				throw new InstantiationException(className);
			}
			return implementationClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | LinkageError e) {
			throw new UnableToCreateServiceException(e, className);
		}
	}
}
