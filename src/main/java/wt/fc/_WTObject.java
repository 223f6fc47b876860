package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.identity.DisplayIdentification;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _WTObject implements Persistable, DisplayIdentification, Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.fc.fcResource";
	static final String CLASSNAME = WTObject.class.getName();

	public static final String PERSIST_INFO = "thePersistInfo";

	PersistInfo thePersistInfo = new PersistInfo();

	@Override
	public PersistInfo getPersistInfo()
	{
		return thePersistInfo;
	}

	@Override
	public void setPersistInfo(PersistInfo persistInfo)
	{
		this.thePersistInfo = persistInfo;
	}

	public java.sql.Timestamp getCreateTimestamp()
	{
		return PersistenceHelper.getCreateStamp(this);
	}

	public java.sql.Timestamp getModifyTimestamp()
	{
		return PersistenceHelper.getModifyStamp(this);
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
		return PersistenceHelper.equals(this, obj);
	}

	@Override
	public int hashCode()
	{
		return PersistenceHelper.hashCode(this);
	}

	public static final long EXTERNALIZATION_VERSION_UID = -7053867001844482542L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(thePersistInfo);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((WTObject) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		output.writeObject(PERSIST_INFO, thePersistInfo, PersistInfo.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		thePersistInfo = (PersistInfo) input.readObject(PERSIST_INFO, thePersistInfo, PersistInfo.class, true);
	}

	protected boolean readVersion(WTObject thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return thisObject.readVersion_7053867001844482542L(input, version, superDone);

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
