package wt.fc;

import java.io.Serializable;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class AbstractDatastoreStruct implements ObjectMappable, Serializable
{
	static final long serialVersionUID = 1;

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
	}
}
