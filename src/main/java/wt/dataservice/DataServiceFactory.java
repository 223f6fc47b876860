package wt.dataservice;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class DataServiceFactory
{
	private static final String DATASTORE_PACKAGE = "wt.dataservice.";
	private static final String SERVICE_PREFIX = "wt.dataservice.service.";
	private static final String DEFAULT_DATA_SOURCE = "wt.pds.StandardDataSource";

	private static final Map<String, Datastore> DATASTORES = new ConcurrentHashMap<String, Datastore>();
	private static volatile DataServiceFactory defaultFactory;

	private final Datastore datastore;
	private final Map<Class, Object> services = new ConcurrentHashMap<Class, Object>();

	private DataServiceFactory(Datastore datastore)
	{
		this.datastore = datastore;
	}

	public static DataServiceFactory getDefault()
	{
		DataServiceFactory factory = defaultFactory;
		if (factory == null)
		{
			synchronized (DataServiceFactory.class)
			{
				factory = defaultFactory;
				if (factory == null)
				{
					factory = new DataServiceFactory(getDatastore(DSProperties.DATASTORE));
					defaultFactory = factory;
				}
			}
		}
		return factory;
	}

	public static Datastore getDatastore(String name)
	{
		String className = (name.indexOf('.') < 0) ? DATASTORE_PACKAGE + name : name;
		Datastore ds = DATASTORES.get(className);
		if (ds == null)
		{
			ds = (Datastore) newInstance(className);
			Datastore previous = ((ConcurrentHashMap<String, Datastore>) DATASTORES).putIfAbsent(className, ds);
			if (previous != null)
				ds = previous;
		}
		return ds;
	}

	public Datastore getDatastore()
	{
		return datastore;
	}

	public Object get(Class serviceClass)
	{
		Object service = services.get(serviceClass);
		if (service == null)
		{
			service = newInstance(getImplementationName(serviceClass));
			Object previous = ((ConcurrentHashMap<Class, Object>) services).putIfAbsent(serviceClass, service);
			if (previous != null)
				service = previous;
		}
		return service;
	}

	private String getImplementationName(Class serviceClass)
	{
		Properties props;
		try
		{
			props = WTProperties.getLocalProperties();
		}
		catch (IOException e)
		{
			throw new WTRuntimeException(e);
		}
		String impl = props.getProperty(SERVICE_PREFIX + datastore.getName() + "." + serviceClass.getName());
		if (impl == null)
			impl = props.getProperty(SERVICE_PREFIX + serviceClass.getName());
		if (impl == null && serviceClass == javax.sql.DataSource.class)
			impl = DEFAULT_DATA_SOURCE;
		if (impl == null && !serviceClass.isInterface() && !Modifier.isAbstract(serviceClass.getModifiers()))
			impl = serviceClass.getName();
		if (impl == null)
			throw new WTRuntimeException("No implementation configured for " + serviceClass.getName()
				+ " (property " + SERVICE_PREFIX + serviceClass.getName() + ")");
		return impl.trim();
	}

	private static Object newInstance(String className)
	{
		try
		{
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new WTRuntimeException(e);
		}
	}
}
