package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.definition.FloatDefinition;
import wt.iba.definition.FloatDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FloatValue extends AbstractContextualValue
{
	static final long serialVersionUID = 1;
	public static final String VALUE = "value";
	public static final String PRECISION = "precision";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	double value;
	int precision;
	FloatDefinitionReference definitionReference;

	public static FloatValue newFloatValue() throws WTException
	{
		FloatValue instance = new FloatValue();
		instance.initialize();
		return instance;
	}

	public static FloatValue newFloatValue(FloatDefinition definition, IBAHolder holder, ReferenceValue context, double a_Value, int a_Precision) throws WTException
	{
		FloatValue instance = new FloatValue();
		instance.initialize();
		try
		{
			instance.setDefinitionReference(FloatDefinitionReference.newFloatDefinitionReference(definition));
			instance.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
			if (context != null)
			{
				instance.setContext(context);
			}
			instance.setValue(a_Value);
			instance.setPrecision(a_Precision);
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
		return Double.valueOf(value);
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double a_Value) throws WTPropertyVetoException
	{
		value = a_Value;
	}

	public int getPrecision()
	{
		return precision;
	}

	public void setPrecision(int a_Precision) throws WTPropertyVetoException
	{
		precision = a_Precision;
	}

	public FloatDefinitionReference getDefinitionReference()
	{
		return definitionReference;
	}

	public void setDefinitionReference(FloatDefinitionReference a_DefinitionReference) throws WTPropertyVetoException
	{
		definitionReference = a_DefinitionReference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeDouble(value);
		output.writeInt(precision);
		output.writeObject(definitionReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		value = input.readDouble();
		precision = input.readInt();
		definitionReference = (FloatDefinitionReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setDouble(VALUE, value);
		output.setInt(PRECISION, precision);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, FloatDefinitionReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		value = input.getDouble(VALUE);
		precision = input.getInt(PRECISION);
		definitionReference = (FloatDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, FloatDefinitionReference.class, true);
	}
}
