package wt.scheduler;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class ScheduleHistory extends WTObject
{
	static final long serialVersionUID = 1;
	static final String CLASSNAME = ScheduleHistory.class.getName();

	public static final String INSTANCE_STATUS = "instanceStatus";
	public static final String EXECUTION_START_TIME = "executionStartTime";
	public static final String COMPLETION_TIME = "completionTime";
	public static final String SUBMISSION_TIME = "submissionTime";
	static final String SCHEDULE_ITEM_REFERENCE = "theScheduleItemReference";

	SchedStatusInfo instanceStatus;
	Timestamp executionStartTime;
	Timestamp completionTime;
	Timestamp submissionTime;
	ObjectReference scheduleItemReference;

	public SchedStatusInfo getInstanceStatus()
	{
		return instanceStatus;
	}

	public Timestamp getExecutionStartTime()
	{
		return executionStartTime;
	}

	public Timestamp getCompletionTime()
	{
		return completionTime;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(instanceStatus);
		output.writeObject(executionStartTime);
		output.writeObject(completionTime);
		output.writeObject(scheduleItemReference);
		output.writeObject(submissionTime);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		instanceStatus = (SchedStatusInfo) input.readObject();
		executionStartTime = (Timestamp) input.readObject();
		completionTime = (Timestamp) input.readObject();
		scheduleItemReference = (ObjectReference) input.readObject();
		submissionTime = (Timestamp) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(INSTANCE_STATUS, instanceStatus, SchedStatusInfo.class, true);
		output.setTimestamp(EXECUTION_START_TIME, executionStartTime);
		output.setTimestamp(COMPLETION_TIME, completionTime);
		output.writeObject(SCHEDULE_ITEM_REFERENCE, scheduleItemReference, ObjectReference.class, true);
		output.setTimestamp(SUBMISSION_TIME, submissionTime);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		instanceStatus = (SchedStatusInfo) input.readObject(INSTANCE_STATUS, instanceStatus, SchedStatusInfo.class, true);
		executionStartTime = input.getTimestamp(EXECUTION_START_TIME);
		completionTime = input.getTimestamp(COMPLETION_TIME);
		scheduleItemReference = (ObjectReference) input.readObject(SCHEDULE_ITEM_REFERENCE, scheduleItemReference, ObjectReference.class, true);
		submissionTime = input.getTimestamp(SUBMISSION_TIME);
	}
}
