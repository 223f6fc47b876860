package wt.ufid;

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

public abstract class _Repository extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.ufid.ufidResource";
	static final String CLASSNAME = Repository.class.getName();

	public static final String GUID = "guid";
	public static final String LAST_KNOWN_DOMAIN = "lastKnownDomain";
	public static final String REPOSITORY_TYPE = "repositoryType";

	String guid;
	String lastKnownDomain;
	String repositoryType;

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getLastKnownDomain()
	{
		return lastKnownDomain;
	}

	public void setLastKnownDomain(String lastKnownDomain)
	{
		this.lastKnownDomain = lastKnownDomain;
	}

	public String getRepositoryType()
	{
		return repositoryType;
	}

	public void setRepositoryType(String repositoryType)
	{
		this.repositoryType = repositoryType;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 6204392127553862843L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(guid);
		output.writeObject(lastKnownDomain);
		output.writeObject(repositoryType);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((Repository) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(GUID, guid);
		output.setString(LAST_KNOWN_DOMAIN, lastKnownDomain);
		output.setString(REPOSITORY_TYPE, repositoryType);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		guid = input.getString(GUID);
		lastKnownDomain = input.getString(LAST_KNOWN_DOMAIN);
		repositoryType = input.getString(REPOSITORY_TYPE);
	}

	boolean readVersion6204392127553862843L(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		guid = (String) input.readObject();
		lastKnownDomain = (String) input.readObject();
		repositoryType = (String) input.readObject();
		return true;
	}

	protected boolean readVersion(Repository thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion6204392127553862843L(input, version, superDone);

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
