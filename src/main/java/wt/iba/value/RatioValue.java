package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.definition.RatioDefinition;
import wt.iba.definition.RatioDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RatioValue extends AbstractContextualValue
{
	static final long serialVersionUID = 1;
	public static final String VALUE = "value";
	public static final String DENOMINATOR = "denominator";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	double value;
	double denominator;
	RatioDefinitionReference definitionReference;

	public static RatioValue newRatioValue() throws WTException
	{
		RatioValue instance = new RatioValue();
		instance.initialize();
		return instance;
	}

	public static RatioValue newRatioValue(RatioDefinition definition, IBAHolder holder, ReferenceValue context, double a_Value, double a_Denominator) throws WTException
	{
		RatioValue instance = new RatioValue();
		instance.initialize();
		try
		{
			instance.setDefinitionReference(RatioDefinitionReference.newRatioDefinitionReference(definition));
			instance.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
			if (context != null)
			{
				instance.setContext(context);
			}
			instance.setValue(a_Value);
			instance.setDenominator(a_Denominator);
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
		return Double.valueOf(value / denominator);
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double a_Value) throws WTPropertyVetoException
	{
		value = a_Value;
	}

	public double getDenominator()
	{
		return denominator;
	}

	public void setDenominator(double a_Denominator) throws WTPropertyVetoException
	{
		denominator = a_Denominator;
	}

	public RatioDefinitionReference getDefinitionReference()
	{
		return definitionReference;
	}

	public void setDefinitionReference(RatioDefinitionReference a_DefinitionReference) throws WTPropertyVetoException
	{
		definitionReference = a_DefinitionReference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeDouble(value);
		output.writeDouble(denominator);
		output.writeObject(definitionReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		value = input.readDouble();
		denominator = input.readDouble();
		definitionReference = (RatioDefinitionReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setDouble(VALUE, value);
		output.setDouble(DENOMINATOR, denominator);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, RatioDefinitionReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		value = input.getDouble(VALUE);
		denominator = input.getDouble(DENOMINATOR);
		definitionReference = (RatioDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, RatioDefinitionReference.class, true);
	}
}
