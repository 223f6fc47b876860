package wt.pds;

import wt.query.ColumnExpression;
import wt.query.QueryException;
import wt.util.WTPropertyVetoException;

public class AttributeItemBuilder extends ItemBuilder
{
	static final long serialVersionUID = 1;

	private final ColumnExpression[] columns;
	private final int[] fromIndices;
	private final boolean selectOnly;

	public AttributeItemBuilder(int fromIndex, ColumnExpression column, boolean selectOnly) throws QueryException, WTPropertyVetoException
	{
		this(new ColumnExpression[] { column }, new int[] { fromIndex }, selectOnly);
	}

	public AttributeItemBuilder(ColumnExpression[] columns, int[] fromIndices, boolean selectOnly) throws QueryException, WTPropertyVetoException
	{
		super((fromIndices.length > 0) ? fromIndices[0] : 0);
		this.columns = columns;
		this.fromIndices = fromIndices;
		this.selectOnly = selectOnly;
	}

	public ColumnExpression getColumn()
	{
		return columns[0];
	}

	@Override
	public ColumnExpression[] getColumns()
	{
		return columns;
	}

	public int[] getFromIndices()
	{
		return fromIndices;
	}

	public boolean isSelectOnly()
	{
		return selectOnly;
	}
}
