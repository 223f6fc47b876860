package wt.workflow.work;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _WorkItem extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.workflow.work.workResource";
	static final String CLASSNAME = WorkItem.class.getName();

	public static final String SOURCE = "source";
	public static final String COMPLETE = "complete";
	public static final String ASSIGNEE = "assignee";

	ObjectReference source;
	boolean complete;
	WfAssignee assignee;

	public WfAssignee getAssignee()
	{
		return assignee;
	}

	public void setAssignee(WfAssignee assignee)
	{
		this.assignee = assignee;
	}

	public ObjectReference getSource()
	{
		return source;
	}

	public void setSource(ObjectReference source)
	{
		this.source = source;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -6453907196513021880L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(source);
		output.writeBoolean(complete);
		output.writeObject(assignee);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((WorkItem) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(SOURCE, source, ObjectReference.class, true);
		output.setBoolean(COMPLETE, complete);
		output.setInlineObject(ASSIGNEE, "blob$" + ASSIGNEE, assignee);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		source = (ObjectReference) input.readObject(SOURCE, source, ObjectReference.class, true);
		complete = input.getBoolean(COMPLETE);
		assignee = (WfAssignee) input.getInlineObject(ASSIGNEE, "blob$" + ASSIGNEE);
	}

	boolean readVersion_6453907196513021880L(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		source = (ObjectReference) input.readObject();
		complete = input.readBoolean();
		assignee = (WfAssignee) input.readObject();
		return true;
	}

	protected boolean readVersion(WorkItem thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_6453907196513021880L(input, version, superDone);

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
