package wt.pds;

import wt.query.ColumnExpression;
import wt.query.QueryException;
import wt.util.WTPropertyVetoException;

public class EnumeratedTypeItemBuilder extends AttributeItemBuilder
{
	static final long serialVersionUID = 1;

	private final String enumeratedTypeClassName;

	public EnumeratedTypeItemBuilder(int fromIndex, ColumnExpression column, String enumeratedTypeClassName) throws QueryException, WTPropertyVetoException
	{
		super(fromIndex, column, false);
		this.enumeratedTypeClassName = enumeratedTypeClassName;
	}

	public String getEnumeratedTypeClassName()
	{
		return enumeratedTypeClassName;
	}
}
