package wt.queue;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class StatusInfo implements ObjectMappable, Serializable
{
	static final long serialVersionUID = 1;

	public static final String CODE = "code";
	public static final String RESCHEDULE_TIME = "rescheduleTime";

	private String code;
	private Timestamp rescheduleTime;

	public static StatusInfo newStatusInfo(String code)
	{
		StatusInfo statusInfo = new StatusInfo();
		statusInfo.code = code;
		return statusInfo;
	}

	public String getCode()
	{
		return code;
	}

	public Timestamp getRescheduleTime()
	{
		return rescheduleTime;
	}

	public void setRescheduleTime(Timestamp rescheduleTime) throws WTPropertyVetoException
	{
		this.rescheduleTime = rescheduleTime;
	}

	@Override
	public String toString()
	{
		return code;
	}

	public String getConceptualClassname()
	{
		return StatusInfo.class.getName();
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		output.setString(CODE, code);
		output.setTimestamp(RESCHEDULE_TIME, rescheduleTime);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		code = input.getString(CODE);
		rescheduleTime = input.getTimestamp(RESCHEDULE_TIME);
	}
}
