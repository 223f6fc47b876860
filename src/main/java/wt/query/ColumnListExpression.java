package wt.query;

import java.util.ArrayList;
import java.util.List;

public class ColumnListExpression implements RelationalExpression
{
	static final long serialVersionUID = 1;

	private final List<ColumnExpression> columns = new ArrayList<ColumnExpression>();

	public void addColumn(ColumnExpression column)
	{
		columns.add(column);
	}

	public List<ColumnExpression> getColumns()
	{
		return columns;
	}
}
