package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.definition.StringDefinition;
import wt.iba.definition.StringDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StringValue extends AbstractContextualValue
{
	static final long serialVersionUID = 1;
	public static final String VALUE = "value";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	String value;
	StringDefinitionReference definitionReference;

	public static StringValue newStringValue() throws WTException
	{
		StringValue instance = new StringValue();
		instance.initialize();
		return instance;
	}

	public static StringValue newStringValue(StringDefinition definition, IBAHolder holder, ReferenceValue context, String a_Value) throws WTException
	{
		StringValue instance = new StringValue();
		instance.initialize();
		try
		{
			instance.setDefinitionReference(StringDefinitionReference.newStringDefinitionReference(definition));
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

	public String getValue()
	{
		return value;
	}

	public void setValue(String a_Value) throws WTPropertyVetoException
	{
		value = a_Value;
	}

	public StringDefinitionReference getDefinitionReference()
	{
		return definitionReference;
	}

	public void setDefinitionReference(StringDefinitionReference a_DefinitionReference) throws WTPropertyVetoException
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
		value = (String) input.readObject();
		definitionReference = (StringDefinitionReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(VALUE, value);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, StringDefinitionReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		value = input.getString(VALUE);
		definitionReference = (StringDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, StringDefinitionReference.class, true);
	}
}
