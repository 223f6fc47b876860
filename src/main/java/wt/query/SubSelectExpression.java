package wt.query;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SubSelectExpression implements ColumnExpression, TableExpression
{
	static final long serialVersionUID = 1;

	private String columnAlias;

	private StatementSpec subSelect;

	public SubSelectExpression(StatementSpec subSelect)
	{
		this.subSelect = subSelect;
	}

	public int getFromCount()
	{
		return 0;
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

	public void setSubSelect(StatementSpec subSelect) throws WTPropertyVetoException
	{
		this.subSelect = subSelect;
	}

	public Class[] getValidClasses() throws WTException
	{
		Set<Class> classes = new LinkedHashSet<Class>();
		addTableClasses(classes, subSelect);
		return classes.toArray(new Class[classes.size()]);
	}

	private static void addTableClasses(Set<Class> classes, StatementSpec spec)
	{
		if (spec instanceof CompoundQuerySpec)
		{
			for (Object component : ((CompoundQuerySpec) spec).getComponents())
				addTableClasses(classes, (StatementSpec) component);
		}
		else if (spec instanceof QuerySpec)
		{
			FromClause from = ((QuerySpec) spec).getFromClause();
			for (int i = 0; i < from.getCount(); i++)
			{
				if (from.getTableExpressionAt(i).getTableClass() != null)
					classes.add(from.getTableExpressionAt(i).getTableClass());
			}
		}
	}

	@Override
	public Class getTableClass()
	{
		try
		{
			Class[] classes = getValidClasses();
			return (classes.length == 1) ? classes[0] : null;
		}
		catch (WTException e)
		{
			throw new IllegalStateException(e);
		}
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
