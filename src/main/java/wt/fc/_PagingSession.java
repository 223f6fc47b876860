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

public abstract class _PagingSession extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.fc.fcResource";
	static final String CLASSNAME = PagingSession.class.getName();

	public static final String TOTAL_COUNT = "totalCount";

	int totalCount;

	public int getTotalCount()
	{
		return totalCount;
	}

	public void setTotalCount(int totalCount) throws WTPropertyVetoException
	{
		this.totalCount = totalCount;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 7710954120368527395L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeInt(totalCount);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((PagingSession) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setInt(TOTAL_COUNT, totalCount);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		totalCount = input.getInt(TOTAL_COUNT);
	}

	boolean readVersion7710954120368527395L(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		totalCount = input.readInt();
		return true;
	}

	protected boolean readVersion(PagingSession thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion7710954120368527395L(input, version, superDone);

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
