package wt.pds;

import wt.query.ColumnExpression;
import wt.query.QueryException;
import wt.util.WTPropertyVetoException;

public class AttributeItemBuilder extends ItemBuilder
{
	static final long serialVersionUID = 1;

	private final ColumnExpression column;
	private final boolean selectOnly;

	public AttributeItemBuilder(int fromIndex, ColumnExpression column, boolean selectOnly) throws QueryException, WTPropertyVetoException
	{
		super(fromIndex);
		this.column = column;
		this.selectOnly = selectOnly;
	}

	public ColumnExpression getColumn()
	{
		return column;
	}

	public boolean isSelectOnly()
	{
		return selectOnly;
	}
}
