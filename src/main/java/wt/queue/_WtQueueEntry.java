package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _WtQueueEntry extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.queue.queueResource";
	static final String CLASSNAME = WtQueueEntry.class.getName();

	public static final String QUEUE_REF = "queueRef";
	public static final String PRINCIPAL_REF = "principalRef";
	public static final String TARGET_CLASS = "targetClass";
	public static final String TARGET_METHOD = "targetMethod";
	public static final String ARGS = "args";
	public static final String STATUS_INFO = "statusInfo";
	public static final String ENTRY_NUMBER = "entryNumber";
	public static final String START_EXEC = "startExec";

	ObjectReference queueRef;
	WTPrincipalReference principalRef;
	String targetClass;
	String targetMethod;
	Vector args;
	StatusInfo statusInfo;
	long entryNumber;
	Timestamp startExec;

	public ObjectReference getQueueRef()
	{
		return queueRef;
	}

	public void setQueueRef(ObjectReference queueRef)
	{
		this.queueRef = queueRef;
	}

	public WTPrincipalReference getPrincipalRef()
	{
		return principalRef;
	}

	public void setPrincipalRef(WTPrincipalReference principalRef)
	{
		this.principalRef = principalRef;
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

	public Vector getArgs()
	{
		return args;
	}

	public void setArgs(Vector args)
	{
		this.args = args;
	}

	public StatusInfo getStatusInfo()
	{
		return statusInfo;
	}

	public void setStatusInfo(StatusInfo statusInfo)
	{
		this.statusInfo = statusInfo;
	}

	public long getEntryNumber()
	{
		return entryNumber;
	}

	public Timestamp getStartExec()
	{
		return startExec;
	}

	public void setStartExec(Timestamp startExec)
	{
		this.startExec = startExec;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -2270541630458185221L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(queueRef);
		output.writeObject(principalRef);
		output.writeObject(targetClass);
		output.writeObject(targetMethod);
		output.writeObject(args);
		output.writeObject(statusInfo);
		output.writeLong(entryNumber);
		output.writeObject(startExec);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((WtQueueEntry) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(QUEUE_REF, queueRef, ObjectReference.class, true);
		output.writeObject(PRINCIPAL_REF, principalRef, WTPrincipalReference.class, true);
		output.setString(TARGET_CLASS, targetClass);
		output.setString(TARGET_METHOD, targetMethod);
		output.setSmallObject(ARGS, args);
		output.writeObject(STATUS_INFO, statusInfo, StatusInfo.class, true);
		output.setLong(ENTRY_NUMBER, entryNumber);
		output.setTimestamp(START_EXEC, startExec);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		queueRef = (ObjectReference) input.readObject(QUEUE_REF, queueRef, ObjectReference.class, true);
		principalRef = (WTPrincipalReference) input.readObject(PRINCIPAL_REF, principalRef, WTPrincipalReference.class, true);
		targetClass = input.getString(TARGET_CLASS);
		targetMethod = input.getString(TARGET_METHOD);
		args = (Vector) input.getSmallObject(ARGS);
		statusInfo = (StatusInfo) input.readObject(STATUS_INFO, statusInfo, StatusInfo.class, true);
		entryNumber = input.getLong(ENTRY_NUMBER);
		startExec = input.getTimestamp(START_EXEC);
	}

	boolean readVersion_2270541630458185221L(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		queueRef = (ObjectReference) input.readObject();
		principalRef = (WTPrincipalReference) input.readObject();
		targetClass = (String) input.readObject();
		targetMethod = (String) input.readObject();
		args = (Vector) input.readObject();
		statusInfo = (StatusInfo) input.readObject();
		entryNumber = input.readLong();
		startExec = (Timestamp) input.readObject();
		return true;
	}

	protected boolean readVersion(WtQueueEntry thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_2270541630458185221L(input, version, superDone);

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
