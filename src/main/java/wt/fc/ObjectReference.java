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
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class ObjectReference implements WTReference, ObjectMappable, Externalizable
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = ObjectReference.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 3338395378315440624L;

	public static final String KEY = "key";

	private static final ThreadLocal<Boolean> DEFLATE_ON_WRITE = new ThreadLocal<Boolean>();

	private ObjectIdentifier key;
	private transient Persistable object;

	public ObjectReference()
	{
	}

	public static ObjectReference newObjectReference() throws WTException
	{
		return new ObjectReference();
	}

	public static ObjectReference newObjectReference(Persistable obj) throws WTException
	{
		ObjectReference ref = new ObjectReference();
		ref.object = obj;
		ref.key = PersistenceHelper.getObjectIdentifier(obj);
		return ref;
	}

	public static ObjectReference newObjectReference(ObjectIdentifier key) throws WTException
	{
		ObjectReference ref = new ObjectReference();
		ref.key = key;
		return ref;
	}

	public static Class getReferencedClass(ObjectIdentifier key, Persistable obj)
	{
		return (obj != null) ? obj.getClass() : key.getReferencedClass();
	}

	public static ObjectReference newObjectReference(ObjectReference ref) throws WTException
	{
		ObjectReference copy = newObjectReference(ref.getKey());
		copy.object = ref.object;
		return copy;
	}

	protected void initialize(ObjectIdentifier key) throws WTException
	{
		this.key = key;
		this.object = null;
	}

	protected void initialize(Persistable obj) throws WTException
	{
		setObject(obj);
	}

	protected Persistable getCurrentEffectiveObject()
	{
		return object;
	}

	public ObjectIdentifier getObjectId()
	{
		return getKey();
	}

	public static boolean getDeflateOnWrite()
	{
		Boolean flag = DEFLATE_ON_WRITE.get();
		return flag != null && flag.booleanValue();
	}

	public static void setDeflateOnWrite(boolean deflate)
	{
		DEFLATE_ON_WRITE.set(Boolean.valueOf(deflate));
	}

	@Override
	public ObjectIdentifier getKey()
	{
		if (key == null && object != null)
			key = PersistenceHelper.getObjectIdentifier(object);
		return key;
	}

	public void setKey(ObjectIdentifier key)
	{
		this.key = key;
		this.object = null;
	}

	@Override
	public Persistable getObject()
	{
		if (object == null && key != null)
		{
			try
			{
				object = PersistenceHelper.manager.refresh(key);
			}
			catch (WTException e)
			{
				throw new WTRuntimeException(e);
			}
		}
		return object;
	}

	public void refresh() throws WTException
	{
		if (getKey() != null)
			object = PersistenceHelper.manager.refresh(getKey());
	}

	public void setObject(Persistable obj)
	{
		this.object = obj;
		this.key = PersistenceHelper.getObjectIdentifier(obj);
	}

	public boolean isObjectInflated()
	{
		return object != null;
	}

	public boolean hasPersistence()
	{
		return object != null;
	}

	public void deflate() throws WTException
	{
		getKey();
		object = null;
	}

	@Override
	public Class getReferencedClass()
	{
		if (object != null)
			return object.getClass();
		return (key == null) ? null : key.getReferencedClass();
	}

	public boolean references(Object obj)
	{
		if (obj instanceof ObjectReference)
			return equals(obj);
		if (!(obj instanceof Persistable))
			return false;
		if (obj == object)
			return true;
		ObjectIdentifier mine = getKey();
		return mine != null && mine.equals(PersistenceHelper.getObjectIdentifier((Persistable) obj));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof ObjectReference))
			return false;
		ObjectIdentifier mine = getKey();
		ObjectIdentifier other = ((ObjectReference) obj).getKey();
		if (mine == null || other == null)
			return mine == null && other == null && object != null && object == ((ObjectReference) obj).object;
		return mine.equals(other);
	}

	@Override
	public int hashCode()
	{
		ObjectIdentifier oid = getKey();
		return (oid != null) ? oid.hashCode() : System.identityHashCode(object);
	}

	@Override
	public String toString()
	{
		ObjectIdentifier oid = getKey();
		return (oid != null) ? oid.toString() : CLASSNAME;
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
		output.writeObject(getKey());
		output.writeObject(getDeflateOnWrite() ? null : object);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		key = (ObjectIdentifier) input.readObject();
		object = (Persistable) input.readObject();
	}

	protected boolean readVersion(ObjectReference thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		key = (ObjectIdentifier) input.readObject();
		object = (Persistable) input.readObject();
		return true;
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		output.writeObject(KEY, getKey(), ObjectIdentifier.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		key = (ObjectIdentifier) input.readObject(KEY, key, ObjectIdentifier.class, true);
		object = null;
	}
}
