package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectIdentifier;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class AbstractValue extends WTObject
{
	static final long serialVersionUID = 1;
	public static final String IBAHOLDER_REFERENCE = "theIBAHolderReference";

	IBAHolderReference theIBAHolderReference;

	public IBAHolderReference getIBAHolderReference()
	{
		return theIBAHolderReference;
	}

	public void setIBAHolderReference(IBAHolderReference a_IBAHolderReference) throws WTPropertyVetoException
	{
		theIBAHolderReference = a_IBAHolderReference;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof AbstractValue) || getPersistInfo() == null || ((AbstractValue) other).getPersistInfo() == null)
		{
			return false;
		}
		ObjectIdentifier mine = getPersistInfo().getObjectIdentifier();
		return mine != null && mine.getId() != 0 && mine.equals(((AbstractValue) other).getPersistInfo().getObjectIdentifier());
	}

	@Override
	public int hashCode()
	{
		ObjectIdentifier mine = getPersistInfo() == null ? null : getPersistInfo().getObjectIdentifier();
		return mine != null && mine.getId() != 0 ? mine.hashCode() : System.identityHashCode(this);
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(theIBAHolderReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		theIBAHolderReference = (IBAHolderReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(IBAHOLDER_REFERENCE, theIBAHolderReference, IBAHolderReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		theIBAHolderReference = (IBAHolderReference) input.readObject(IBAHOLDER_REFERENCE, theIBAHolderReference, IBAHolderReference.class, true);
	}
}
