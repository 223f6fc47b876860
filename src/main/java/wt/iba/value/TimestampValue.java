package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.iba.definition.TimestampDefinition;
import wt.iba.definition.TimestampDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class TimestampValue extends AbstractContextualValue
{
	static final long serialVersionUID = 1;
	public static final String VALUE = "value";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	Timestamp value;
	TimestampDefinitionReference definitionReference;

	public static TimestampValue newTimestampValue() throws WTException
	{
		TimestampValue instance = new TimestampValue();
		instance.initialize();
		return instance;
	}

	public static TimestampValue newTimestampValue(TimestampDefinition definition, IBAHolder holder, ReferenceValue context, Timestamp a_Value) throws WTException
	{
		TimestampValue instance = new TimestampValue();
		instance.initialize();
		try
		{
			instance.setDefinitionReference(TimestampDefinitionReference.newTimestampDefinitionReference(definition));
			instance.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
			if (context != null)
			{
				instance.setContext(context);
			}
			instance.setValue(a_Value);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		return instance;
	}

	@Override
	public Object getValueObject()
	{
		return value;
	}

	public Timestamp getValue()
	{
		return value;
	}

	public void setValue(Timestamp a_Value) throws WTPropertyVetoException
	{
		value = a_Value;
	}

	public TimestampDefinitionReference getDefinitionReference()
	{
		return definitionReference;
	}

	public void setDefinitionReference(TimestampDefinitionReference a_DefinitionReference) throws WTPropertyVetoException
	{
		definitionReference = a_DefinitionReference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(value);
		output.writeObject(definitionReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		value = (Timestamp) input.readObject();
		definitionReference = (TimestampDefinitionReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setTimestamp(VALUE, value);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, TimestampDefinitionReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		value = input.getTimestamp(VALUE);
		definitionReference = (TimestampDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, TimestampDefinitionReference.class, true);
	}
}
