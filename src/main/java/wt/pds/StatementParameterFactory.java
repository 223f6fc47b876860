package wt.pds;

import wt.introspection.ClassInfo;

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

	public StatementParameter newStatementParameter(Object value, ClassInfo classInfo)
	{
		return new StatementParameter(value, classInfo);
	}
}
