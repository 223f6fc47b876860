package wt.introspection;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import wt.fc.DatastoreElement;
import wt.fc.NetFactor;
import wt.fc.ObjectMappable;
import wt.util.WTContext;

public final class Rule {

	public static final Class OBJECT_MAPPABLE = ObjectMappable.class;
	public static final Class DATASTORE_ELEMENT = DatastoreElement.class;

	private Rule() {
	}

	public static boolean hasInfoObject(String classname) {
		return hasInfoObject(classname, false);
	}

	/**
	 * @param inspectClass also load the class and require an interface, an ObjectMappable or a
	 *                     DatastoreElement
	 */
	public static boolean hasInfoObject(String classname, boolean inspectClass) {
		if (classname == null || classname.length() == 0) {
			return false;
		}
		String resource = classname.replace('.', '/') + '.' + WTIntrospector.INFO_EXTENSION;
		if (WTContext.getResourceLoader().getResource(resource) == null) {
			return false;
		}
		if (inspectClass) {
			try {
				Class clazz = Class.forName(classname);
				return clazz.isInterface() || OBJECT_MAPPABLE.isAssignableFrom(clazz)
						|| DATASTORE_ELEMENT.isAssignableFrom(clazz);
			} catch (ClassNotFoundException | LinkageError e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Properties that every persistent object carries for the framework (the class, its
	 * conceptual class name and class info) are expert properties.
	 */
	public static boolean isExpert(PropertyDescriptor p) {
		Method m = p.getReadMethod();
		if (m == null) {
			return false;
		}
		if (m.getDeclaringClass() == Object.class) {
			return true;
		}
		try {
			NetFactor.class.getMethod(m.getName(), m.getParameterTypes());
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
