package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.definition.IntegerDefinition;
import wt.iba.definition.IntegerDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class IntegerValue extends AbstractContextualValue
{
	static final long serialVersionUID = 1;
	public static final String VALUE = "value";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	long value;
	IntegerDefinitionReference definitionReference;

	public static IntegerValue newIntegerValue() throws WTException
	{
		IntegerValue instance = new IntegerValue();
		instance.initialize();
		return instance;
	}

	public static IntegerValue newIntegerValue(IntegerDefinition definition, IBAHolder holder, ReferenceValue context, long a_Value) throws WTException
	{
		IntegerValue instance = new IntegerValue();
		instance.initialize();
		try
		{
			instance.setDefinitionReference(IntegerDefinitionReference.newIntegerDefinitionReference(definition));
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
		return Long.valueOf(value);
	}

	public long getValue()
	{
		return value;
	}

	public void setValue(long a_Value) throws WTPropertyVetoException
	{
		value = a_Value;
	}

	public IntegerDefinitionReference getDefinitionReference()
	{
		return definitionReference;
	}

	public void setDefinitionReference(IntegerDefinitionReference a_DefinitionReference) throws WTPropertyVetoException
	{
		definitionReference = a_DefinitionReference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeLong(value);
		output.writeObject(definitionReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		value = input.readLong();
		definitionReference = (IntegerDefinitionReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setLong(VALUE, value);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, IntegerDefinitionReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		value = input.getLong(VALUE);
		definitionReference = (IntegerDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, IntegerDefinitionReference.class, true);
	}
}
