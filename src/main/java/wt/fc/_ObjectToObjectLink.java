package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _ObjectToObjectLink extends WTObject implements BinaryLink, Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.fc.fcResource";
	static final String CLASSNAME = ObjectToObjectLink.class.getName();

	public static final String ROLE_AOBJECT_REF = "roleAObjectRef";
	public static final String ROLE_BOBJECT_REF = "roleBObjectRef";

	ObjectReference roleAObjectRef;
	ObjectReference roleBObjectRef;

	@Override
	public ObjectReference getRoleAObjectRef()
	{
		return roleAObjectRef;
	}

	public void setRoleAObjectRef(ObjectReference roleAObjectRef)
	{
		this.roleAObjectRef = roleAObjectRef;
	}

	@Override
	public ObjectReference getRoleBObjectRef()
	{
		return roleBObjectRef;
	}

	public void setRoleBObjectRef(ObjectReference roleBObjectRef)
	{
		this.roleBObjectRef = roleBObjectRef;
	}

	@Override
	public Persistable getRoleAObject()
	{
		return (roleAObjectRef == null) ? null : roleAObjectRef.getObject();
	}

	@Override
	public void setRoleAObject(Persistable roleAObject)
	{
		setRoleAObjectRef(newReference(roleAObject));
	}

	@Override
	public Persistable getRoleBObject()
	{
		return (roleBObjectRef == null) ? null : roleBObjectRef.getObject();
	}

	@Override
	public void setRoleBObject(Persistable roleBObject)
	{
		setRoleBObjectRef(newReference(roleBObject));
	}

	private static ObjectReference newReference(Persistable obj)
	{
		if (obj == null)
			return null;
		ObjectReference ref = new ObjectReference();
		ref.setObject(obj);
		return ref;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 4399727447567286557L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(roleAObjectRef);
		output.writeObject(roleBObjectRef);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((ObjectToObjectLink) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(ROLE_AOBJECT_REF, roleAObjectRef, ObjectReference.class, true);
		output.writeObject(ROLE_BOBJECT_REF, roleBObjectRef, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		roleAObjectRef = (ObjectReference) input.readObject(ROLE_AOBJECT_REF, roleAObjectRef, ObjectReference.class, true);
		roleBObjectRef = (ObjectReference) input.readObject(ROLE_BOBJECT_REF, roleBObjectRef, ObjectReference.class, true);
	}

	boolean readVersion4399727447567286557L(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		roleAObjectRef = (ObjectReference) input.readObject();
		roleBObjectRef = (ObjectReference) input.readObject();
		return true;
	}

	protected boolean readVersion(ObjectToObjectLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion4399727447567286557L(input, version, superDone);

		boolean success = readOldVersion(input, version, passThrough, superDone);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
			+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
