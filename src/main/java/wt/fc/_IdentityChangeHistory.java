package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _IdentityChangeHistory extends WTObject
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = IdentityChangeHistory.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 4728362015794310822L;

	public static final String OBJECT = "object";
	public static final String ATTRIBUTE_NAME = "attributeName";
	public static final String OLD_VALUE = "oldValue";
	public static final String NEW_VALUE = "newValue";
	public static final String PRINCIPAL_REFERENCE = "principalReference";

	ObjectReference object;
	String attributeName;
	String oldValue;
	String newValue;
	WTPrincipalReference principalReference;

	public ObjectReference getObject()
	{
		return object;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public String getOldValue()
	{
		return oldValue;
	}

	public String getNewValue()
	{
		return newValue;
	}

	public WTPrincipalReference getPrincipalReference()
	{
		return principalReference;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(object);
		output.writeObject(attributeName);
		output.writeObject(oldValue);
		output.writeObject(newValue);
		output.writeObject(principalReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((IdentityChangeHistory) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(OBJECT, object, ObjectReference.class, true);
		output.setString(ATTRIBUTE_NAME, attributeName);
		output.setString(OLD_VALUE, oldValue);
		output.setString(NEW_VALUE, newValue);
		output.writeObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		object = (ObjectReference) input.readObject(OBJECT, object, ObjectReference.class, true);
		attributeName = input.getString(ATTRIBUTE_NAME);
		oldValue = input.getString(OLD_VALUE);
		newValue = input.getString(NEW_VALUE);
		principalReference = (WTPrincipalReference) input.readObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
	}

	protected boolean readVersion(IdentityChangeHistory thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version != EXTERNALIZATION_VERSION_UID)
		{
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		if (!superDone)
			super.readExternal(input);
		object = (ObjectReference) input.readObject();
		attributeName = (String) input.readObject();
		oldValue = (String) input.readObject();
		newValue = (String) input.readObject();
		principalReference = (WTPrincipalReference) input.readObject();
		return true;
	}
}
