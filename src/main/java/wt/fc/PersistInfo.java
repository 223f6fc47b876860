package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class PersistInfo implements ObjectMappable, Externalizable
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = PersistInfo.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = -2871532402545357870L;

	public static final String OBJECT_IDENTIFIER = "theObjectIdentifier";
	public static final String CREATE_STAMP = "createStamp";
	public static final String MODIFY_STAMP = "modifyStamp";
	public static final String UPDATE_STAMP = "updateStamp";
	public static final String UPDATE_COUNT = "updateCount";
	public static final String MARK_FOR_DELETE = "markForDelete";

	private ObjectIdentifier theObjectIdentifier;
	private Timestamp createStamp;
	private Timestamp modifyStamp;
	private Timestamp updateStamp;
	private int updateCount;
	private long markForDelete;
	private boolean persisted;
	private boolean deleted;
	private transient boolean verified;

	public PersistInfo()
	{
	}

	public PersistInfo(ObjectIdentifier objectIdentifier)
	{
		this.theObjectIdentifier = objectIdentifier;
	}

	public static PersistInfo newPersistInfo()
	{
		return new PersistInfo();
	}

	public static PersistInfo newPersistInfo(ObjectIdentifier objectIdentifier)
	{
		return new PersistInfo(objectIdentifier);
	}

	public ObjectIdentifier getObjectIdentifier()
	{
		return theObjectIdentifier;
	}

	public void setObjectIdentifier(ObjectIdentifier objectIdentifier)
	{
		this.theObjectIdentifier = objectIdentifier;
	}

	public Timestamp getCreateStamp()
	{
		return createStamp;
	}

	public void setCreateStamp(Timestamp createStamp)
	{
		this.createStamp = createStamp;
	}

	public Timestamp getModifyStamp()
	{
		return modifyStamp;
	}

	public void setModifyStamp(Timestamp modifyStamp)
	{
		this.modifyStamp = modifyStamp;
	}

	public Timestamp getUpdateStamp()
	{
		return updateStamp;
	}

	public void setUpdateStamp(Timestamp updateStamp)
	{
		this.updateStamp = updateStamp;
	}

	public int getUpdateCount()
	{
		return updateCount;
	}

	public void setUpdateCount(int updateCount)
	{
		this.updateCount = updateCount;
	}

	public long getMarkForDelete()
	{
		return markForDelete;
	}

	public void setMarkForDelete(long markForDelete)
	{
		this.markForDelete = markForDelete;
	}

	public boolean isPersisted()
	{
		return persisted;
	}

	public void makePersisted()
	{
		persisted = true;
		deleted = false;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void makeDeleted()
	{
		persisted = false;
		deleted = true;
	}

	public void makeNonPersistent()
	{
		theObjectIdentifier = null;
		createStamp = null;
		modifyStamp = null;
		updateStamp = null;
		updateCount = 0;
		markForDelete = 0L;
		persisted = false;
		deleted = false;
		verified = false;
	}

	public boolean isVerified()
	{
		return verified;
	}

	public void setVerified(boolean verified) throws wt.util.WTPropertyVetoException
	{
		this.verified = verified;
	}

	@Override
	public String toString()
	{
		return getConceptualClassname();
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
		output.writeObject(theObjectIdentifier);
		output.writeObject(createStamp);
		output.writeObject(modifyStamp);
		output.writeObject(updateStamp);
		output.writeInt(updateCount);
		output.writeLong(markForDelete);
		output.writeBoolean(persisted);
		output.writeBoolean(deleted);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		theObjectIdentifier = (ObjectIdentifier) input.readObject();
		createStamp = (Timestamp) input.readObject();
		modifyStamp = (Timestamp) input.readObject();
		updateStamp = (Timestamp) input.readObject();
		updateCount = input.readInt();
		markForDelete = input.readLong();
		persisted = input.readBoolean();
		deleted = input.readBoolean();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		output.writeObject(OBJECT_IDENTIFIER, theObjectIdentifier, ObjectIdentifier.class, true);
		output.setTimestamp(CREATE_STAMP, createStamp);
		output.setTimestamp(MODIFY_STAMP, modifyStamp);
		output.setTimestamp(UPDATE_STAMP, updateStamp);
		output.setInt(UPDATE_COUNT, updateCount);
		output.setLong(MARK_FOR_DELETE, markForDelete);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		theObjectIdentifier = (ObjectIdentifier) input.readObject(OBJECT_IDENTIFIER, theObjectIdentifier, ObjectIdentifier.class, true);
		createStamp = input.getTimestamp(CREATE_STAMP);
		modifyStamp = input.getTimestamp(MODIFY_STAMP);
		updateStamp = input.getTimestamp(UPDATE_STAMP);
		updateCount = input.getInt(UPDATE_COUNT);
		markForDelete = input.getLong(MARK_FOR_DELETE);
		persisted = true;
		deleted = false;
	}
}
