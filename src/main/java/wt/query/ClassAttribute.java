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
	private final String tableAlias;

	public ClassAttribute(Class targetClass, String attributeName)
	{
		this(targetClass, attributeName, null);
	}

	public ClassAttribute(Class targetClass, String attributeName, String tableAlias)
	{
		this.targetClass = targetClass;
		this.attributeName = attributeName;
		this.tableAlias = tableAlias;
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

	public Class getTargetClass()
	{
		return targetClass;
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
