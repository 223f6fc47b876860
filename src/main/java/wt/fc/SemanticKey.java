package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public abstract class SemanticKey extends WTObject
{
	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = -3094651337385420417L;

	public static final String KEY = "key";
	public static final String UNIQUELY_IDENTIFIED_REFERENCE = "theUniquelyIdentifiedReference";

	String key;
	ObjectReference theUniquelyIdentifiedReference;

	protected void initialize(String key) throws WTException
	{
		super.initialize();
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	public ObjectReference getUniquelyIdentifiedReference()
	{
		return theUniquelyIdentifiedReference;
	}

	public void setUniquelyIdentified(UniquelyIdentified identified) throws WTException
	{
		theUniquelyIdentifiedReference = ObjectReference.newObjectReference(identified);
	}

	public UniquelyIdentified getUniquelyIdentified()
	{
		return (theUniquelyIdentifiedReference == null) ? null : (UniquelyIdentified) theUniquelyIdentifiedReference.getObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(key);
		output.writeObject(theUniquelyIdentifiedReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion(this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(KEY, key);
		output.writeObject(UNIQUELY_IDENTIFIED_REFERENCE, theUniquelyIdentifiedReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		key = input.getString(KEY);
		theUniquelyIdentifiedReference = (ObjectReference) input.readObject(UNIQUELY_IDENTIFIED_REFERENCE, theUniquelyIdentifiedReference, ObjectReference.class, true);
	}

	protected boolean readVersion(SemanticKey thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version != EXTERNALIZATION_VERSION_UID)
		{
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			throw new InvalidClassException(SemanticKey.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		if (!superDone)
			super.readExternal(input);
		key = (String) input.readObject();
		theUniquelyIdentifiedReference = (ObjectReference) input.readObject();
		return true;
	}
}
