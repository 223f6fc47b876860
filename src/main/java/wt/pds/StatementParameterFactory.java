package wt.pds;

import wt.introspection.ClassInfo;
import wt.pds.oracle81.ArrayStatementParameter;
import wt.util.WTPropertyVetoException;

public class StatementParameterFactory
{
	private static final StatementParameterFactory INSTANCE = new StatementParameterFactory();

	public static StatementParameterFactory getInstance()
	{
		return INSTANCE;
	}

	public StatementParameter newStatementParameter(Object value)
	{
		return new StatementParameter(value, null);
	}

	public StatementParameter[] newStatementParameterArray(Object[] values)
	{
		StatementParameter[] parameters = new StatementParameter[values.length];
		for (int i = 0; i < values.length; i++)
			parameters[i] = newStatementParameter(values[i]);
		return parameters;
	}

	public StatementParameter newArrayStatementParameter(String arrayType, Object values) throws WTPropertyVetoException
	{
		if (arrayType == null)
			throw new WTPropertyVetoException(pdsResource.class.getName(), pdsResource.NO_ARRAY_TYPE, null, null);
		StatementParameter parameter = new StatementParameter(values, null);
		parameter.setArrayType(arrayType);
		return parameter;
	}

	public StatementParameter newArrayStatementParameter(String arrayType, Object values, String elementType) throws WTPropertyVetoException
	{
		if (arrayType == null)
			throw new WTPropertyVetoException(pdsResource.class.getName(), pdsResource.NO_ARRAY_TYPE, null, null);
		return new ArrayStatementParameter(arrayType, values, elementType);
	}

	public StatementParameter newStatementParameter(Object value, int sqlType)
	{
		return new StatementParameter(value, sqlType);
	}

	public StatementParameter newStatementParameter(Object value, ClassInfo classInfo)
	{
		return new StatementParameter(value, classInfo);
	}
}
