package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.definition.BooleanDefinition;
import wt.iba.definition.BooleanDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class BooleanValue extends AbstractContextualValue
{
	static final long serialVersionUID = 1;
	public static final String VALUE = "value";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	boolean value;
	BooleanDefinitionReference definitionReference;

	public static BooleanValue newBooleanValue() throws WTException
	{
		BooleanValue instance = new BooleanValue();
		instance.initialize();
		return instance;
	}

	public static BooleanValue newBooleanValue(BooleanDefinition definition, IBAHolder holder, ReferenceValue context, boolean a_Value) throws WTException
	{
		BooleanValue instance = new BooleanValue();
		instance.initialize();
		try
		{
			instance.setDefinitionReference(BooleanDefinitionReference.newBooleanDefinitionReference(definition));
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
		return Boolean.valueOf(value);
	}

	public boolean isValue()
	{
		return value;
	}

	public void setValue(boolean a_Value) throws WTPropertyVetoException
	{
		value = a_Value;
	}

	public BooleanDefinitionReference getDefinitionReference()
	{
		return definitionReference;
	}

	public void setDefinitionReference(BooleanDefinitionReference a_DefinitionReference) throws WTPropertyVetoException
	{
		definitionReference = a_DefinitionReference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeBoolean(value);
		output.writeObject(definitionReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		value = input.readBoolean();
		definitionReference = (BooleanDefinitionReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setBoolean(VALUE, value);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, BooleanDefinitionReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		value = input.getBoolean(VALUE);
		definitionReference = (BooleanDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, BooleanDefinitionReference.class, true);
	}
}
