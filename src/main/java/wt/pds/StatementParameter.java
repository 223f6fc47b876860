package wt.pds;

import java.io.Serializable;

import wt.introspection.ClassInfo;

public class StatementParameter implements Serializable
{
	private final Object value;
	private final ClassInfo classInfo;
	private String arrayType;
	private int sqlType;

	public StatementParameter(Object value, ClassInfo classInfo)
	{
		this.value = value;
		this.classInfo = classInfo;
	}

	public StatementParameter(Object value, int sqlType)
	{
		this(value, (ClassInfo) null);
		this.sqlType = sqlType;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	public Object getValue()
	{
		return value;
	}

	public String getArrayType()
	{
		return arrayType;
	}

	void setArrayType(String arrayType)
	{
		this.arrayType = arrayType;
	}

	public ClassInfo getClassInfo()
	{
		return classInfo;
	}
}
