package wt.fedInfra.collaboration;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Repository;

public class CollaborationSourceInfo extends WTObject
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = CollaborationSourceInfo.class.getName();

	public static final String REPOSITORY_REFERENCE = "theRepositoryReference";
	public static final String SOURCE_NAME = "sourceName";
	public static final String DESCRIPTION = "description";

	ObjectReference theRepositoryReference;
	String sourceName;
	String description;

	public ObjectReference getRepositoryReference()
	{
		return theRepositoryReference;
	}

	public Repository getRepository()
	{
		return (theRepositoryReference == null) ? null : (Repository) theRepositoryReference.getObject();
	}

	public String getRepositoryGUID()
	{
		Repository repository = getRepository();
		return (repository == null) ? null : repository.getGuid();
	}

	public String getRepoLastKnownDomain()
	{
		Repository repository = getRepository();
		return (repository == null) ? null : repository.getLastKnownDomain();
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(theRepositoryReference);
		output.writeObject(sourceName);
		output.writeObject(description);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		theRepositoryReference = (ObjectReference) input.readObject();
		sourceName = (String) input.readObject();
		description = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(REPOSITORY_REFERENCE, theRepositoryReference, ObjectReference.class, true);
		output.setString(SOURCE_NAME, sourceName);
		output.setString(DESCRIPTION, description);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		theRepositoryReference = (ObjectReference) input.readObject(REPOSITORY_REFERENCE, theRepositoryReference, ObjectReference.class, true);
		sourceName = input.getString(SOURCE_NAME);
		description = input.getString(DESCRIPTION);
	}
}
