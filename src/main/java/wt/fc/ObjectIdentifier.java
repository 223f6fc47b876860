package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public final class ObjectIdentifier implements QueryKey, ObjectMappable, Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.fc.fcResource";
	static final String CLASSNAME = ObjectIdentifier.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 5536347183498391651L;

	public static final String ID = "id";
	public static final String CLASSNAME_ATTR = "classname";

	private String classname;
	private long id;

	public ObjectIdentifier()
	{
	}

	public ObjectIdentifier(Class objectClass, long id)
	{
		this(objectClass.getName(), id);
	}

	public ObjectIdentifier(String classname, long id)
	{
		this.classname = PersistenceHelper.getMappedClassname(classname);
		this.id = id;
	}

	public ObjectIdentifier(String stringValue) throws WTException
	{
		ObjectIdentifier parsed = newObjectIdentifier(stringValue);
		this.classname = parsed.classname;
		this.id = parsed.id;
	}

	public static ObjectIdentifier newObjectIdentifier()
	{
		return new ObjectIdentifier();
	}

	public static ObjectIdentifier newObjectIdentifier(Class objectClass, long id) throws WTException
	{
		return new ObjectIdentifier(objectClass, id);
	}

	public static ObjectIdentifier newObjectIdentifier(String classname, long id)
	{
		return new ObjectIdentifier(classname, id);
	}

	public static ObjectIdentifier newObjectIdentifier(String stringValue) throws WTException
	{
		int sep = (stringValue == null) ? -1 : stringValue.lastIndexOf(':');
		if (sep <= 0)
			throw new WTException(RESOURCE, fcResource.INVALID_OBJECT_IDENTIFIER, new Object[] { stringValue });
		try
		{
			return new ObjectIdentifier(stringValue.substring(0, sep), Long.parseLong(stringValue.substring(sep + 1)));
		}
		catch (NumberFormatException e)
		{
			throw new WTException(e, RESOURCE, fcResource.INVALID_OBJECT_IDENTIFIER, new Object[] { stringValue });
		}
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public String getClassname()
	{
		return classname;
	}

	public Class getReferencedClass()
	{
		return PersistenceHelper.getClass(classname);
	}

	public void appendKeyCriteria(QuerySpec spec) throws WTException
	{
		if (spec.getConditionCount() > 0)
			spec.appendAnd();
		spec.appendWhere(new SearchCondition(spec.getClassAt(0), "thePersistInfo.theObjectIdentifier.id",
			SearchCondition.EQUAL, Long.valueOf(id)), new int[] { 0 });
	}

	public String idAsString()
	{
		return Long.toString(id);
	}

	public boolean isNotAssigned()
	{
		return id == 0L;
	}

	public boolean isAssigned()
	{
		return !isNotAssigned();
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setClassname(String classname)
	{
		this.classname = PersistenceHelper.getMappedClassname(classname);
	}

	public String getStringValue()
	{
		return classname + ":" + id;
	}

	@Override
	public String toString()
	{
		return getStringValue();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof ObjectIdentifier))
			return false;
		ObjectIdentifier other = (ObjectIdentifier) obj;
		return id == other.id && (classname == null ? other.classname == null : classname.equals(other.classname));
	}

	@Override
	public int hashCode()
	{
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(classname);
		output.writeLong(id);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		String name = (String) input.readObject();
		classname = (name == null) ? null : PersistenceHelper.getMappedClassname(name);
		id = input.readLong();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		output.setString(CLASSNAME_ATTR, classname);
		output.setLong(ID, id);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		String name = input.getString(CLASSNAME_ATTR);
		classname = (name == null) ? null : PersistenceHelper.getMappedClassname(name);
		id = input.getLong(ID);
	}
}
