package wt.introspection;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class WTPropertyDescriptor extends PropertyDescriptor {

	public WTPropertyDescriptor(String propertyName, Class beanClass) throws IntrospectionException {
		super(propertyName, beanClass);
	}

	public WTPropertyDescriptor(String propertyName, Class beanClass, String readMethodName, String writeMethodName)
			throws IntrospectionException {
		super(propertyName, beanClass, readMethodName, writeMethodName);
	}

	public WTPropertyDescriptor(String propertyName, Method readMethod, Method writeMethod)
			throws IntrospectionException {
		super(propertyName, readMethod, writeMethod);
	}
}
