package wt.scheduler;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.queue.MethodArgument;

public abstract class ScheduleMethodArg extends WTObject
{
	static final long serialVersionUID = 1;

	public static final String SEQUENCE_NUMBER = "sequenceNumber";
	static final String SCHEDULE_ITEM_REFERENCE = "theScheduleItemReference";

	int sequenceNumber;
	ObjectReference scheduleItemReference;

	public abstract MethodArgument getMethodArgument();

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeInt(sequenceNumber);
		output.writeObject(scheduleItemReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		sequenceNumber = input.readInt();
		scheduleItemReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setInt(SEQUENCE_NUMBER, sequenceNumber);
		output.writeObject(SCHEDULE_ITEM_REFERENCE, scheduleItemReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		sequenceNumber = input.getInt(SEQUENCE_NUMBER);
		scheduleItemReference = (ObjectReference) input.readObject(SCHEDULE_ITEM_REFERENCE, scheduleItemReference, ObjectReference.class, true);
	}
}
