package wt.workflow.forum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public abstract class Discussion extends WTObject implements Ownable
{
	static final long serialVersionUID = 1;

	private Ownership ownership;

	public abstract Discussion getParent() throws WTException;

	@Override
	public Ownership getOwnership()
	{
		return ownership;
	}

	@Override
	public void setOwnership(Ownership ownership)
	{
		this.ownership = ownership;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(ownership);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		ownership = (Ownership) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
	}
}
