package wt.workflow.work;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfState;

public class WfAssignedActivity extends WfActivity
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = WfAssignedActivity.class.getName();

	public static final String STATE = "state";

	WfState state;

	public WfState getState()
	{
		return state;
	}

	public void setState(WfState state)
	{
		this.state = state;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(state);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		state = (WfState) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(STATE, state == null ? null : state.toString());
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		String stateValue = input.getString(STATE);
		state = stateValue == null ? null : WfState.toWfState(stateValue);
	}
}
