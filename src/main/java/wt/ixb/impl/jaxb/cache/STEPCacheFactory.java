package wt.ixb.impl.jaxb.cache;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

public class STEPCacheFactory {

	private static final Map<Object, AbstractSTEPCaching> instances = new IdentityHashMap<Object, AbstractSTEPCaching>();

	public static synchronized AbstractSTEPCaching newInstance(String packageName, Object marshaller) {
		AbstractSTEPCaching instance = instances.get(marshaller);
		if (instance == null) {
			instance = new PackageSTEPCaching(packageName);
			instances.put(marshaller, instance);
		}
		return instance;
	}

	public static synchronized void removeInstance(Object marshaller) {
		AbstractSTEPCaching instance = instances.remove(marshaller);
		if (instance != null) {
			instance.clear();
		}
	}

	private static class PackageSTEPCaching extends AbstractSTEPCaching {

		private final String[] packages;

		PackageSTEPCaching(String packageName) {
			packages = packageName == null ? null : packageName.substring(packageName.indexOf(':') + 1).split(":");
		}

		public boolean checkIfObjectTobeAddedToCache(Object object) {
			if (object == null || object instanceof String) {
				return false;
			}
			Class<?> klass = object instanceof JAXBElement ? ((JAXBElement<?>) object).getDeclaredType() : object.getClass();
			if (packages == null) {
				return klass.isAnnotationPresent(XmlType.class) || klass.isAnnotationPresent(XmlRootElement.class);
			}
			String objectPackage = klass.getPackage() == null ? "" : klass.getPackage().getName();
			for (String pkg : packages) {
				if (pkg.equals(objectPackage)) {
					return true;
				}
			}
			return false;
		}
	}
}
