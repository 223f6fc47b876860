package wt.pds;

import java.lang.reflect.Constructor;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.pom.DatastoreException;
import wt.util.WTRuntimeException;

public class PersistenceCloner extends AbstractPersistenceMap
{
	private final ObjectMappable original;
	private String nestedPrefix;

	public PersistenceCloner(ObjectMappable original)
	{
		super(original);
		this.original = original;
		nestedPrefix = null;
	}

	public ObjectMappable getClone()
	{
		try
		{
			ObjectMappable clone = newInstance(original.getClass());
			clone.readExternal(this);
			return clone;
		}
		catch (SQLException | DatastoreException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	@Override
	protected String getFullName(String attName)
	{
		return (nestedPrefix == null) ? attName : nestedPrefix + '.' + attName;
	}

	public void writeObject(String name, ObjectMappable value, Class type, boolean nested) throws SQLException, DatastoreException
	{
		putAttribute(name, (value == null) ? null : value.getClass());
		if (value != null)
		{
			String pre = nestedPrefix;
			nestedPrefix = getFullName(name);
			value.writeExternal(this);
			nestedPrefix = pre;
		}
	}

	public ObjectMappable readObject(String name, ObjectMappable value, Class type, boolean nested) throws SQLException, DatastoreException
	{
		Class concreteClass = (Class) getAttribute(name);
		if (concreteClass == null)
		{
			return null;
		}
		ObjectMappable result = concreteClass.isInstance(value) ? value : newInstance(concreteClass);
		String pre = nestedPrefix;
		nestedPrefix = getFullName(name);
		result.readExternal(this);
		nestedPrefix = pre;
		return result;
	}

	private static ObjectMappable newInstance(Class concreteClass) throws DatastoreException
	{
		try
		{
			Constructor constructor = concreteClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return (ObjectMappable) constructor.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new DatastoreException(e);
		}
	}
}
