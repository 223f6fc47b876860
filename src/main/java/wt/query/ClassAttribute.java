package wt.query;

import wt.introspection.ColumnDescriptor;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ClassAttribute implements ColumnExpression
{
	static final long serialVersionUID = 1;

	private String columnAlias;

	private final Class targetClass;
	private final String attributeName;
	private String tableAlias;
	private Class viewTableClass;
	private boolean correlated;
	private TableExpression correlatedTable;

	public ClassAttribute(Class targetClass, String attributeName) throws QueryException
	{
		this(targetClass, attributeName, null);
	}

	public ClassAttribute(Class targetClass, String attributeName, String tableAlias)
	{
		this.targetClass = targetClass;
		this.attributeName = attributeName;
		this.tableAlias = tableAlias;
	}

	public int getFromCount()
	{
		return correlated ? 0 : 1;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) throws WTPropertyVetoException
	{
		this.columnAlias = columnAlias;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public void setFromAlias(String[] aliases, int index)
	{
		this.tableAlias = aliases[index];
	}

	public Class getTargetClass()
	{
		return targetClass;
	}

	public Class getViewTableClass()
	{
		return viewTableClass;
	}

	public void setViewTableClass(Class viewTableClass)
	{
		this.viewTableClass = viewTableClass;
	}

	public boolean isCorrelated()
	{
		return correlated;
	}

	public void setCorrelated(boolean correlated)
	{
		this.correlated = correlated;
	}

	public TableExpression getCorrelatedTable()
	{
		return correlatedTable;
	}

	public void setCorrelatedTable(TableExpression correlatedTable)
	{
		this.correlatedTable = correlatedTable;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public ColumnDescriptor getColumnDescriptor() throws PersistenceException
	{
		return DatabaseInfoUtilities.getValidColumnDescriptor(targetClass, attributeName);
	}

	public Class getJavaType() throws WTException
	{
		return DatabaseInfoUtilities.getJavaClass(getColumnDescriptor().getJavaType());
	}

	@Override
	public String toString()
	{
		return targetClass.getName() + "." + attributeName;
	}
}
