package wt.scheduler;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class CountedHistory extends ScheduleHistory
{
	static final long serialVersionUID = 1;
	static final String CLASSNAME = CountedHistory.class.getName();

	public static final String TOTAL_RUNS = "totalRuns";
	public static final String NUMBER_EXECUTED = "numberExecuted";
	public static final String NUM_ERROR_EXECUTED = "numErrorExecuted";

	int totalRuns;
	int numberExecuted;
	int numErrorExecuted;

	public int getTotalRuns()
	{
		return totalRuns;
	}

	public void setTotalRuns(int totalRuns)
	{
		this.totalRuns = totalRuns;
	}

	public int getNumberExecuted()
	{
		return numberExecuted;
	}

	public void setNumberExecuted(int numberExecuted)
	{
		this.numberExecuted = numberExecuted;
	}

	public int getNumErrorExecuted()
	{
		return numErrorExecuted;
	}

	public void setNumErrorExecuted(int numErrorExecuted)
	{
		this.numErrorExecuted = numErrorExecuted;
	}

	public void setInstanceStatus(SchedStatusInfo instanceStatus)
	{
		this.instanceStatus = instanceStatus;
	}

	public void setExecutionStartTime(Timestamp executionStartTime)
	{
		this.executionStartTime = executionStartTime;
	}

	public void setCompletionTime(Timestamp completionTime)
	{
		this.completionTime = completionTime;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeInt(totalRuns);
		output.writeInt(numberExecuted);
		output.writeInt(numErrorExecuted);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		totalRuns = input.readInt();
		numberExecuted = input.readInt();
		numErrorExecuted = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setInt(TOTAL_RUNS, totalRuns);
		output.setInt(NUMBER_EXECUTED, numberExecuted);
		output.setInt(NUM_ERROR_EXECUTED, numErrorExecuted);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		totalRuns = input.getInt(TOTAL_RUNS);
		numberExecuted = input.getInt(NUMBER_EXECUTED);
		numErrorExecuted = input.getInt(NUM_ERROR_EXECUTED);
	}
}
