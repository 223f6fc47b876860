package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.definition.URLDefinition;
import wt.iba.definition.URLDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class URLValue extends AbstractContextualValue
{
	static final long serialVersionUID = 1;
	public static final String VALUE = "value";
	public static final String DESCRIPTION = "description";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	String value;
	String description;
	URLDefinitionReference definitionReference;

	public static URLValue newURLValue() throws WTException
	{
		URLValue instance = new URLValue();
		instance.initialize();
		return instance;
	}

	public static URLValue newURLValue(URLDefinition definition, IBAHolder holder, ReferenceValue context, String a_Value, String a_Description) throws WTException
	{
		URLValue instance = new URLValue();
		instance.initialize();
		try
		{
			instance.setDefinitionReference(URLDefinitionReference.newURLDefinitionReference(definition));
			instance.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
			if (context != null)
			{
				instance.setContext(context);
			}
			instance.setValue(a_Value);
			instance.setDescription(a_Description);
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String a_Description) throws WTPropertyVetoException
	{
		description = a_Description;
	}

	public URLDefinitionReference getDefinitionReference()
	{
		return definitionReference;
	}

	public void setDefinitionReference(URLDefinitionReference a_DefinitionReference) throws WTPropertyVetoException
	{
		definitionReference = a_DefinitionReference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(value);
		output.writeObject(description);
		output.writeObject(definitionReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		value = (String) input.readObject();
		description = (String) input.readObject();
		definitionReference = (URLDefinitionReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(VALUE, value);
		output.setString(DESCRIPTION, description);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, URLDefinitionReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		value = input.getString(VALUE);
		description = input.getString(DESCRIPTION);
		definitionReference = (URLDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, URLDefinitionReference.class, true);
	}
}
