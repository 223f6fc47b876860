package wt.scheduler;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTMessage;

public class SchedStatusInfo implements ObjectMappable, Serializable
{
	static final long serialVersionUID = 1;

	public static final String CODE = "code";
	public static final String SUMMARY_MESSAGE = "summaryMessage";
	private static final String RESOURCE = "wt.scheduler.schedulerResource";

	private String code;
	private WTMessage summaryMessage;

	public static SchedStatusInfo newSchedStatusInfo(String code)
	{
		SchedStatusInfo statusInfo = new SchedStatusInfo();
		statusInfo.code = code;
		statusInfo.summaryMessage = new WTMessage(RESOURCE, code, null);
		return statusInfo;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public WTMessage getSummaryMessage()
	{
		return summaryMessage;
	}

	@Override
	public String toString()
	{
		return code;
	}

	public String getConceptualClassname()
	{
		return SchedStatusInfo.class.getName();
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		output.setString(CODE, code);
		output.setObject(SUMMARY_MESSAGE, summaryMessage);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		code = input.getString(CODE);
		summaryMessage = (WTMessage) input.getObject(SUMMARY_MESSAGE);
	}
}
