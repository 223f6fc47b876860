package wt.query;

import wt.util.WTPropertyVetoException;

public class ClassViewExpression extends AbstractClassTableExpression
{
	static final long serialVersionUID = 1;

	private WhereExpression where;

	public ClassViewExpression(Class tableClass)
	{
		super(tableClass);
	}

	public WhereExpression getWhere()
	{
		return where;
	}

	public void setWhere(WhereExpression where) throws WTPropertyVetoException
	{
		this.where = where;
	}

	@Override
	public String toString()
	{
		return "VIEW " + getTableClass().getName() + ((where == null) ? "" : " WHERE " + where);
	}
}
