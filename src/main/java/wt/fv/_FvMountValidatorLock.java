package wt.fv;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _FvMountValidatorLock extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.fv.fvResource";
	static final String CLASSNAME = FvMountValidatorLock.class.getName();

	public static final String LOCK_TIME_MILLIS = "lock_time_millis";

	long lock_time_millis;

	public long getLock_time_millis()
	{
		return lock_time_millis;
	}

	public void setLock_time_millis(long lock_time_millis)
	{
		this.lock_time_millis = lock_time_millis;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3186250461820785573L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeLong(lock_time_millis);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((FvMountValidatorLock) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setLong(LOCK_TIME_MILLIS, lock_time_millis);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		lock_time_millis = input.getLong(LOCK_TIME_MILLIS);
	}

	boolean readVersion3186250461820785573L(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		lock_time_millis = input.readLong();
		return true;
	}

	protected boolean readVersion(FvMountValidatorLock thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion3186250461820785573L(input, version, superDone);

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
