package wt.clients.beans.query;

import java.beans.PropertyDescriptor;

import wt.fc.EnumeratedType;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTContext;
import wt.util.WTRuntimeException;

public class WTBusinessInfo {

	public static final Class BoolTYPE = Boolean.TYPE;

	private final String classname;
	private final ClassInfo classInfo;

	public WTBusinessInfo(String classname) throws WTIntrospectionException {
		this.classname = classname;
		classInfo = WTIntrospector.getClassInfo(classname);
	}

	public String getClassname() {
		return classname;
	}

	public String getBusinessClassDisplayName() {
		return classInfo.getDisplayName(WTContext.getContext().getLocale());
	}

	public static EnumeratedType[] getAttributeValueSet(PropertyDescriptor descriptor) {
		Class type = descriptor.getPropertyType();
		try {
			return (EnumeratedType[]) type.getMethod("get" + type.getSimpleName() + "Set").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new WTRuntimeException(e);
		}
	}
}
