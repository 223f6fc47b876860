package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.scheduler.SchedStatusInfo;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AutoVaultCleanupCriteria extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = AutoVaultCleanupCriteria.class.getName();

	public static final String AGE_BASED_NUM_DAYS = "ageBasedNumDays";
	public static final String SIZE_BASED_ABSOLUTE_VALUE = "sizeBasedAbsoluteValue";
	public static final String SIZE_BASED_PERCENTAGE_VALUE = "sizeBasedPercentageValue";
	public static final String IS_SIZE_ABS_VALUE_IN_MB = "isSizeAbsValueInMB";
	public static final String IS_IMMEDIATE = "isImmediate";
	public static final String IS_LAST_RUN = "isLastRun";
	public static final String LATEST_START_DATE = "latestStartDate";
	public static final String EXECUTION_START_TIME = "executionStartTime";
	public static final String LAST_RUN_STATUS = "lastRunStatus";
	public static final String SCHEDULE_ITEM_REF = "scheduleItemRef";
	public static final String AUTO_VAULT_CLEANABLE_REF = "autoVaultCleanableRef";
	public static final String VAULT_CLEAN_UP_AUDIT_REF = "vaultCleanUpAuditRef";

	private Long ageBasedNumDays;
	private Double sizeBasedAbsoluteValue;
	private Double sizeBasedPercentageValue;
	private Boolean isSizeAbsValueInMB;
	private boolean isImmediate;
	private boolean isLastRun;
	private Timestamp latestStartDate;
	private Timestamp executionStartTime;
	private SchedStatusInfo lastRunStatus;
	private ObjectReference scheduleItemRef;
	private ObjectReference autoVaultCleanableRef;
	private ObjectReference vaultCleanUpAuditRef;

	public static AutoVaultCleanupCriteria newAutoVaultCleanupCriteria() throws WTException {
		return new AutoVaultCleanupCriteria();
	}

	public Long getAgeBasedNumDays() {
		return ageBasedNumDays;
	}

	public void setAgeBasedNumDays(Long ageBasedNumDays) {
		this.ageBasedNumDays = ageBasedNumDays;
	}

	public Double getSizeBasedAbsoluteValue() {
		return sizeBasedAbsoluteValue;
	}

	public void setSizeBasedAbsoluteValue(Double sizeBasedAbsoluteValue) {
		this.sizeBasedAbsoluteValue = sizeBasedAbsoluteValue;
	}

	public Double getSizeBasedPercentageValue() {
		return sizeBasedPercentageValue;
	}

	public void setSizeBasedPercentageValue(Double sizeBasedPercentageValue) {
		this.sizeBasedPercentageValue = sizeBasedPercentageValue;
	}

	public Boolean getIsSizeAbsValueInMB() {
		return isSizeAbsValueInMB;
	}

	public void setIsSizeAbsValueInMB(Boolean isSizeAbsValueInMB) {
		this.isSizeAbsValueInMB = isSizeAbsValueInMB;
	}

	public boolean isImmediate() {
		return isImmediate;
	}

	public void setImmediate(boolean immediate) {
		this.isImmediate = immediate;
	}

	public boolean isLastRun() {
		return isLastRun;
	}

	public void setLastRun(boolean lastRun) {
		this.isLastRun = lastRun;
	}

	public Timestamp getLatestStartDate() {
		return latestStartDate;
	}

	public void setLatestStartDate(Timestamp latestStartDate) {
		this.latestStartDate = latestStartDate;
	}

	public Timestamp getExecutionStartTime() {
		return executionStartTime;
	}

	public void setExecutionStartTime(Timestamp executionStartTime) {
		this.executionStartTime = executionStartTime;
	}

	public SchedStatusInfo getLastRunStatus() {
		return lastRunStatus;
	}

	public void setLastRunStatus(SchedStatusInfo lastRunStatus) throws WTPropertyVetoException {
		this.lastRunStatus = lastRunStatus;
	}

	public ScheduleItem getScheduleItem() {
		return scheduleItemRef == null ? null : (ScheduleItem) scheduleItemRef.getObject();
	}

	public void setScheduleItem(ScheduleItem scheduleItem) throws WTException, WTPropertyVetoException {
		this.scheduleItemRef = scheduleItem == null ? null : ObjectReference.newObjectReference(scheduleItem);
	}

	public Persistable getAutoVaultCleanableReference() {
		return autoVaultCleanableRef == null ? null : autoVaultCleanableRef.getObject();
	}

	public void setAutoVaultCleanableRef(ObjectReference autoVaultCleanableRef) throws WTPropertyVetoException {
		this.autoVaultCleanableRef = autoVaultCleanableRef;
	}

	public ObjectReference getVaultCleanUpAuditRef() {
		return vaultCleanUpAuditRef;
	}

	public void setVaultCleanUpAuditRef(ObjectReference vaultCleanUpAuditRef) {
		this.vaultCleanUpAuditRef = vaultCleanUpAuditRef;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(ageBasedNumDays);
		output.writeObject(sizeBasedAbsoluteValue);
		output.writeObject(sizeBasedPercentageValue);
		output.writeObject(isSizeAbsValueInMB);
		output.writeBoolean(isImmediate);
		output.writeBoolean(isLastRun);
		output.writeObject(latestStartDate);
		output.writeObject(executionStartTime);
		output.writeObject(lastRunStatus);
		output.writeObject(scheduleItemRef);
		output.writeObject(autoVaultCleanableRef);
		output.writeObject(vaultCleanUpAuditRef);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		ageBasedNumDays = (Long) input.readObject();
		sizeBasedAbsoluteValue = (Double) input.readObject();
		sizeBasedPercentageValue = (Double) input.readObject();
		isSizeAbsValueInMB = (Boolean) input.readObject();
		isImmediate = input.readBoolean();
		isLastRun = input.readBoolean();
		latestStartDate = (Timestamp) input.readObject();
		executionStartTime = (Timestamp) input.readObject();
		lastRunStatus = (SchedStatusInfo) input.readObject();
		scheduleItemRef = (ObjectReference) input.readObject();
		autoVaultCleanableRef = (ObjectReference) input.readObject();
		vaultCleanUpAuditRef = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLongObject(AGE_BASED_NUM_DAYS, ageBasedNumDays);
		output.setDoubleObject(SIZE_BASED_ABSOLUTE_VALUE, sizeBasedAbsoluteValue);
		output.setDoubleObject(SIZE_BASED_PERCENTAGE_VALUE, sizeBasedPercentageValue);
		output.setBooleanObject(IS_SIZE_ABS_VALUE_IN_MB, isSizeAbsValueInMB);
		output.setBoolean(IS_IMMEDIATE, isImmediate);
		output.setBoolean(IS_LAST_RUN, isLastRun);
		output.setTimestamp(LATEST_START_DATE, latestStartDate);
		output.setTimestamp(EXECUTION_START_TIME, executionStartTime);
		output.writeObject(LAST_RUN_STATUS, lastRunStatus, SchedStatusInfo.class, true);
		output.writeObject(SCHEDULE_ITEM_REF, scheduleItemRef, ObjectReference.class, true);
		output.writeObject(AUTO_VAULT_CLEANABLE_REF, autoVaultCleanableRef, ObjectReference.class, true);
		output.writeObject(VAULT_CLEAN_UP_AUDIT_REF, vaultCleanUpAuditRef, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		ageBasedNumDays = input.getLongObject(AGE_BASED_NUM_DAYS);
		sizeBasedAbsoluteValue = input.getDoubleObject(SIZE_BASED_ABSOLUTE_VALUE);
		sizeBasedPercentageValue = input.getDoubleObject(SIZE_BASED_PERCENTAGE_VALUE);
		isSizeAbsValueInMB = input.getBooleanObject(IS_SIZE_ABS_VALUE_IN_MB);
		isImmediate = input.getBoolean(IS_IMMEDIATE);
		isLastRun = input.getBoolean(IS_LAST_RUN);
		latestStartDate = input.getTimestamp(LATEST_START_DATE);
		executionStartTime = input.getTimestamp(EXECUTION_START_TIME);
		lastRunStatus = (SchedStatusInfo) input.readObject(LAST_RUN_STATUS, lastRunStatus, SchedStatusInfo.class, true);
		scheduleItemRef = (ObjectReference) input.readObject(SCHEDULE_ITEM_REF, scheduleItemRef, ObjectReference.class, true);
		autoVaultCleanableRef = (ObjectReference) input.readObject(AUTO_VAULT_CLEANABLE_REF, autoVaultCleanableRef, ObjectReference.class, true);
		vaultCleanUpAuditRef = (ObjectReference) input.readObject(VAULT_CLEAN_UP_AUDIT_REF, vaultCleanUpAuditRef, ObjectReference.class, true);
	}
}
