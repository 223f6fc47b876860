package wt.query;

public class ArrayTableExpression implements TableExpression, RelationalExpression
{
	static final long serialVersionUID = 1;

	private Object[][] values;
	private Class type;
	private String selectList;

	public Object[][] getValues()
	{
		return values;
	}

	public void setValues(Object[][] values)
	{
		this.values = values;
	}

	public Class getType()
	{
		return type;
	}

	public void setType(Class type)
	{
		this.type = type;
	}

	public String getSelectList()
	{
		return selectList;
	}

	public void setSelectList(String selectList)
	{
		this.selectList = selectList;
	}

	@Override
	public Class getTableClass()
	{
		return type;
	}
}
