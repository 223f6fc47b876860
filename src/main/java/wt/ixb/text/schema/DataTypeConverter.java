package wt.ixb.text.schema;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import wt.ixb.part21.formatter.ObjectIdGenerator;
import wt.util.WTException;

public interface DataTypeConverter {

	public String printObject(Object obj, Class clazz, Collection<Object> parsedObjects, ObjectIdGenerator generator, Class rootType)
			throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			WTException, NoSuchFieldException;
}
