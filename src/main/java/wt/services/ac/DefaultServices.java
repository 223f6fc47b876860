package wt.services.ac;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import wt.fc.collections.DefaultWTRequestor;
import wt.fc.collections.WTCollection;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public final class DefaultServices
{
	private DefaultServices() {
	}

	public static Object getService(Object requestor, Class serviceType, String selector) {
		return DefaultServiceProvider.getDefault().getConfiguredService(requestor, serviceType.getName(), selector);
	}

	public static Map getServiceMap(DefaultWTRequestor requestor, Class serviceType, String selector) {
		Map<Class, Object> services = new LinkedHashMap<Class, Object>();
		Map<Object, WTCollection> result = new LinkedHashMap<Object, WTCollection>();
		WTCollection collection = requestor.getCollection();
		for (Iterator it = collection.classIterator(); it.hasNext();) {
			Class type = (Class) it.next();
			Object service = getService(type, serviceType, selector);
			Class key = (service == null) ? null : service.getClass();
			if (!services.containsKey(key)) {
				services.put(key, service);
			}
			Object delegate = services.get(key);
			WTCollection objects = collection.subCollection(type, false);
			if (result.containsKey(delegate)) {
				result.get(delegate).addAll(objects);
			} else {
				result.put(delegate, objects);
			}
		}
		return result;
	}
}
