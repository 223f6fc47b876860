package wt.type;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.vc.VersionForeignKey;

public class TypeDefinitionReference implements ObjectMappable, Externalizable
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = TypeDefinitionReference.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public static final String KEY_CLASSNAME = "key.classname";

	public static final String KEY_BRANCH_ID = "key.branchId";

	public static final String KEY_ID = "key.id";

	private VersionForeignKey key = VersionForeignKey.newVersionForeignKey((String) null, 0);

	public TypeDefinitionReference()
	{
	}

	public static TypeDefinitionReference newTypeDefinitionReference()
	{
		return new TypeDefinitionReference();
	}

	public VersionForeignKey getKey()
	{
		return key;
	}

	public void setKey(VersionForeignKey key)
	{
		this.key = key;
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
	public boolean equals(Object obj)
	{
		return obj instanceof TypeDefinitionReference && (key == null ? ((TypeDefinitionReference) obj).key == null : key.equals(((TypeDefinitionReference) obj).key));
	}

	@Override
	public int hashCode()
	{
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public String toString()
	{
		return String.valueOf(key);
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(key == null ? null : key.getClassname());
		output.writeLong(key == null ? 0 : key.getBranchId());
		output.writeLong(key == null ? 0 : key.getId());
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		String classname = (String) input.readObject();
		long branchId = input.readLong();
		long id = input.readLong();
		key = VersionForeignKey.newVersionForeignKey(classname, branchId, id);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		output.setString(KEY_CLASSNAME, key == null ? null : key.getClassname());
		output.setLong(KEY_BRANCH_ID, key == null ? 0 : key.getBranchId());
		output.setLong(KEY_ID, key == null ? 0 : key.getId());
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		String classname = input.getString(KEY_CLASSNAME);
		key = VersionForeignKey.newVersionForeignKey(classname, input.getLong(KEY_BRANCH_ID), input.getLong(KEY_ID));
	}
}
