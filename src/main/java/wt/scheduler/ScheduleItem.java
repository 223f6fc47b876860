package wt.scheduler;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ScheduleItem extends WTObject implements DomainAdministered
{
	static final long serialVersionUID = 1;
	static final String CLASSNAME = ScheduleItem.class.getName();

	public static final String ITEM_NAME = "itemName";
	public static final String ITEM_DESCRIPTION = "itemDescription";
	public static final String QUEUE_NAME = "queueName";
	public static final String TARGET_CLASS = "targetClass";
	public static final String TARGET_METHOD = "targetMethod";
	public static final String START_DATE = "startDate";
	public static final String NEXT_TIME = "nextTime";
	public static final String TO_BE_RUN = "toBeRun";
	public static final String PERIODICITY = "periodicity";
	public static final String IMMEDIATE_MODE = "immediateMode";
	public static final String RUN_COUNT = "runCount";
	public static final String CANCELLED = "cancelled";
	public static final String MEASUREMENT_UNIT = "measurementUnit";
	public static final String PRINCIPAL_REF = "principalRef";

	String itemName;
	String itemDescription;
	String queueName;
	String targetClass;
	String targetMethod;
	Timestamp startDate;
	Timestamp nextTime;
	long toBeRun;
	long periodicity;
	boolean immediateMode;
	long runCount;
	boolean cancelled;
	int measurementUnit;
	WTPrincipalReference principalRef;
	AdminDomainRef domainRef;
	boolean inheritedDomain;

	public static ScheduleItem newScheduleItem() throws WTException
	{
		return new ScheduleItem();
	}

	public String getItemName()
	{
		return itemName;
	}

	public void setItemName(String itemName)
	{
		this.itemName = itemName;
	}

	public void setItemDescription(String itemDescription)
	{
		this.itemDescription = itemDescription;
	}

	public String getQueueName()
	{
		return queueName;
	}

	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}

	public String getTargetClass()
	{
		return targetClass;
	}

	public void setTargetClass(String targetClass)
	{
		this.targetClass = targetClass;
	}

	public String getTargetMethod()
	{
		return targetMethod;
	}

	public void setTargetMethod(String targetMethod)
	{
		this.targetMethod = targetMethod;
	}

	public void setMethod(String targetClass, String targetMethod)
	{
		if (targetClass == null || targetMethod == null)
			throw new IllegalArgumentException("target class and method required: " + targetClass + "." + targetMethod);
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
	}

	public Timestamp getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Timestamp startDate)
	{
		this.startDate = startDate;
	}

	public Timestamp getCurrentNextTime()
	{
		return nextTime;
	}

	public Timestamp getNextTime()
	{
		return nextTime;
	}

	public void setNextTime(Timestamp nextTime)
	{
		this.nextTime = nextTime;
	}

	public long getToBeRun()
	{
		return toBeRun;
	}

	public void setToBeRun(long toBeRun)
	{
		this.toBeRun = toBeRun;
	}

	public long getPeriodicity()
	{
		return periodicity;
	}

	public void setPeriodicity(long periodicity)
	{
		this.periodicity = periodicity;
	}

	public boolean isImmediateMode()
	{
		return immediateMode;
	}

	public void setImmediateMode(boolean immediateMode)
	{
		this.immediateMode = immediateMode;
	}

	public int getMeasurementUnit()
	{
		return measurementUnit;
	}

	public void setMeasurementUnit(int measurementUnit) throws WTPropertyVetoException
	{
		this.measurementUnit = measurementUnit;
	}

	public WTPrincipalReference getPrincipalRef()
	{
		return principalRef;
	}

	public void setPrincipalRef(WTPrincipalReference principalRef)
	{
		this.principalRef = principalRef;
	}

	public AdminDomainRef getDomainRef()
	{
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException
	{
		this.domainRef = domainRef;
	}

	public boolean isInheritedDomain()
	{
		return inheritedDomain;
	}

	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException
	{
		this.inheritedDomain = inheritedDomain;
	}

	public long getCurrentRunCount()
	{
		return runCount;
	}

	public boolean getIsCancelled()
	{
		return cancelled;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(itemName);
		output.writeObject(itemDescription);
		output.writeObject(queueName);
		output.writeObject(targetClass);
		output.writeObject(targetMethod);
		output.writeObject(startDate);
		output.writeObject(nextTime);
		output.writeLong(toBeRun);
		output.writeLong(periodicity);
		output.writeBoolean(immediateMode);
		output.writeLong(runCount);
		output.writeBoolean(cancelled);
		output.writeInt(measurementUnit);
		output.writeObject(principalRef);
		output.writeObject(domainRef);
		output.writeBoolean(inheritedDomain);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		itemName = (String) input.readObject();
		itemDescription = (String) input.readObject();
		queueName = (String) input.readObject();
		targetClass = (String) input.readObject();
		targetMethod = (String) input.readObject();
		startDate = (Timestamp) input.readObject();
		nextTime = (Timestamp) input.readObject();
		toBeRun = input.readLong();
		periodicity = input.readLong();
		immediateMode = input.readBoolean();
		runCount = input.readLong();
		cancelled = input.readBoolean();
		measurementUnit = input.readInt();
		principalRef = (WTPrincipalReference) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(ITEM_NAME, itemName);
		output.setString(ITEM_DESCRIPTION, itemDescription);
		output.setString(QUEUE_NAME, queueName);
		output.setString(TARGET_CLASS, targetClass);
		output.setString(TARGET_METHOD, targetMethod);
		output.setTimestamp(START_DATE, startDate);
		output.setTimestamp(NEXT_TIME, nextTime);
		output.setLong(TO_BE_RUN, toBeRun);
		output.setLong(PERIODICITY, periodicity);
		output.setBoolean(IMMEDIATE_MODE, immediateMode);
		output.setLong(RUN_COUNT, runCount);
		output.setBoolean(CANCELLED, cancelled);
		output.setInt(MEASUREMENT_UNIT, measurementUnit);
		output.writeObject(PRINCIPAL_REF, principalRef, WTPrincipalReference.class, true);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		itemName = input.getString(ITEM_NAME);
		itemDescription = input.getString(ITEM_DESCRIPTION);
		queueName = input.getString(QUEUE_NAME);
		targetClass = input.getString(TARGET_CLASS);
		targetMethod = input.getString(TARGET_METHOD);
		startDate = input.getTimestamp(START_DATE);
		nextTime = input.getTimestamp(NEXT_TIME);
		toBeRun = input.getLong(TO_BE_RUN);
		periodicity = input.getLong(PERIODICITY);
		immediateMode = input.getBoolean(IMMEDIATE_MODE);
		runCount = input.getLong(RUN_COUNT);
		cancelled = input.getBoolean(CANCELLED);
		measurementUnit = input.getInt(MEASUREMENT_UNIT);
		principalRef = (WTPrincipalReference) input.readObject(PRINCIPAL_REF, principalRef, WTPrincipalReference.class, true);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
	}
}
