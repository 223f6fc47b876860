package wt.queue;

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

public abstract class _ProcessingQueue extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.queue.queueResource";
	static final String CLASSNAME = ProcessingQueue.class.getName();

	public static final String NAME = "name";
	public static final String ENABLED = "enabled";
	public static final String INTERVAL = "interval";
	public static final String REMOVE_FAILED_ENTIRES = "removeFailedEntires";

	String name;
	boolean enabled;
	long interval;
	boolean removeFailedEntires;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	public boolean isRemoveFailedEntires()
	{
		return removeFailedEntires;
	}

	public void setRemoveFailedEntires(boolean removeFailedEntires)
	{
		this.removeFailedEntires = removeFailedEntires;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3197725217414060796L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeBoolean(enabled);
		output.writeLong(interval);
		output.writeBoolean(removeFailedEntires);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((ProcessingQueue) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setBoolean(ENABLED, enabled);
		output.setLong(INTERVAL, interval);
		output.setBoolean(REMOVE_FAILED_ENTIRES, removeFailedEntires);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		name = input.getString(NAME);
		enabled = input.getBoolean(ENABLED);
		interval = input.getLong(INTERVAL);
		removeFailedEntires = input.getBoolean(REMOVE_FAILED_ENTIRES);
	}

	boolean readVersion3197725217414060796L(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		name = (String) input.readObject();
		enabled = input.readBoolean();
		interval = input.readLong();
		removeFailedEntires = input.readBoolean();
		return true;
	}

	protected boolean readVersion(ProcessingQueue thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion3197725217414060796L(input, version, superDone);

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
