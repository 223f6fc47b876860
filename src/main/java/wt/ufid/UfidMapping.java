package wt.ufid;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class UfidMapping extends WTObject
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = UfidMapping.class.getName();

	public static final String OBJECT_REFERENCE = "objectReference";
	public static final String REMOTE_OBJECT_ID = "remoteObjectId";
	public static final String REPOSITORY_GUID = "repositoryGuid";
	public static final String REPOSITORY_DOMAIN = "repositoryDomain";

	ObjectReference objectReference;
	String remoteObjectId;
	String repositoryGuid;
	String repositoryDomain;

	public static UfidMapping newUfidMapping(Federatable federatable, Ufid ufid) throws WTException
	{
		UfidMapping mapping = new UfidMapping();
		mapping.initialize();
		mapping.objectReference = ObjectReference.newObjectReference(federatable);
		mapping.remoteObjectId = ufid.getObjectId();
		mapping.repositoryGuid = ufid.getGuid();
		mapping.repositoryDomain = ufid.getDomain();
		return mapping;
	}

	public ObjectReference getObjectReference()
	{
		return objectReference;
	}

	public Ufid getUfid()
	{
		Repository repository = Repository.newRepository(repositoryGuid, repositoryDomain);
		return new Ufid(remoteObjectId, repository);
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(objectReference);
		output.writeObject(remoteObjectId);
		output.writeObject(repositoryGuid);
		output.writeObject(repositoryDomain);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		objectReference = (ObjectReference) input.readObject();
		remoteObjectId = (String) input.readObject();
		repositoryGuid = (String) input.readObject();
		repositoryDomain = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
		output.setString(REMOTE_OBJECT_ID, remoteObjectId);
		output.setString(REPOSITORY_GUID, repositoryGuid);
		output.setString(REPOSITORY_DOMAIN, repositoryDomain);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		objectReference = (ObjectReference) input.readObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
		remoteObjectId = input.getString(REMOTE_OBJECT_ID);
		repositoryGuid = input.getString(REPOSITORY_GUID);
		repositoryDomain = input.getString(REPOSITORY_DOMAIN);
	}
}
