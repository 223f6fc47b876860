package wt.query;

import wt.introspection.WTIntrospector;
import wt.pds.StatementParameterFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ArrayTableExpression implements TableExpression, RelationalExpression
{
	static final long serialVersionUID = 1;

	private Object[] values;
	private Class type;
	private String selectList;

	public Object[] getValues()
	{
		return values;
	}

	public void setValues(Object[] values) throws WTPropertyVetoException
	{
		this.values = values;
	}

	public Class getType()
	{
		return type;
	}

	public void setType(Class type) throws WTPropertyVetoException
	{
		this.type = type;
	}

	public String getSelectList()
	{
		return selectList;
	}

	public void setSelectList(String selectList) throws WTPropertyVetoException
	{
		this.selectList = selectList;
	}

	public Object getBindParameter() throws WTException
	{
		try
		{
			return StatementParameterFactory.getInstance().newArrayStatementParameter((String) WTIntrospector.getClassInfo(type).getValue("ObjectName"), values);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

	@Override
	public Class getTableClass()
	{
		return type;
	}
}
