package wt.workflow.engine;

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

public abstract class _WfProcess extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.workflow.engine.engineResource";
	static final String CLASSNAME = WfProcess.class.getName();

	public static final String NAME = "name";
	public static final String STATE = "state";
	public static final String BUSINESS_OBJ_REFERENCE = "businessObjReference";

	String name;
	WfState state;
	String businessObjReference;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WfState getState()
	{
		return state;
	}

	public void setState(WfState state)
	{
		this.state = state;
	}

	public String getBusinessObjReference()
	{
		return businessObjReference;
	}

	public void setBusinessObjReference(String businessObjReference)
	{
		this.businessObjReference = businessObjReference;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -6315202488011357417L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(state);
		output.writeObject(businessObjReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((WfProcess) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(STATE, state == null ? null : state.toString());
		output.setString(BUSINESS_OBJ_REFERENCE, businessObjReference);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		name = input.getString(NAME);
		String stateValue = input.getString(STATE);
		state = stateValue == null ? null : WfState.toWfState(stateValue);
		businessObjReference = input.getString(BUSINESS_OBJ_REFERENCE);
	}

	boolean readVersion_6315202488011357417(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		name = (String) input.readObject();
		state = (WfState) input.readObject();
		businessObjReference = (String) input.readObject();
		return true;
	}

	protected boolean readVersion(WfProcess thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_6315202488011357417(input, version, superDone);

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
