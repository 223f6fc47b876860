package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class AbstractContextualValue extends AbstractValue
{
	static final long serialVersionUID = 1;
	public static final String CONTEXT_REFERENCE = "contextReference";

	ObjectReference contextReference;

	public ObjectReference getContextReference()
	{
		return contextReference;
	}

	public void setContextReference(ObjectReference a_ContextReference) throws WTPropertyVetoException
	{
		contextReference = a_ContextReference;
	}

	public abstract Object getValueObject();

	public ReferenceValue getContext()
	{
		return contextReference == null ? null : (ReferenceValue) contextReference.getObject();
	}

	public void setContext(ReferenceValue a_Context) throws WTPropertyVetoException, WTException
	{
		setContextReference(a_Context == null ? null : ObjectReference.newObjectReference(a_Context));
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(contextReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		contextReference = (ObjectReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		contextReference = (ObjectReference) input.readObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
	}
}
