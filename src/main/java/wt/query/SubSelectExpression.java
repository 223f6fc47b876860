package wt.query;

import java.util.List;

import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SubSelectExpression implements ColumnExpression
{
	static final long serialVersionUID = 1;

	private String columnAlias;

	private final StatementSpec subSelect;

	public SubSelectExpression(StatementSpec subSelect)
	{
		this.subSelect = subSelect;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) throws WTPropertyVetoException
	{
		this.columnAlias = columnAlias;
	}

	public StatementSpec getSubSelect()
	{
		return subSelect;
	}

	public Class getJavaType() throws WTException
	{
		StatementSpec spec = subSelect;
		while (spec instanceof CompoundQuerySpec)
		{
			spec = (StatementSpec) ((CompoundQuerySpec) spec).getComponents().get(0);
		}
		List selectList = ((QuerySpec) spec).getSelectList();
		return ((QuerySpec.SelectItem) selectList.get(0)).column.getJavaType();
	}

	@Override
	public String toString()
	{
		return "(" + subSelect + ")";
	}
}
