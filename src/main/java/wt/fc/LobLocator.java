package wt.fc;

import java.io.Serializable;

public class LobLocator implements Serializable
{
	static final long serialVersionUID = 1;

	private String tableName;
	private String primaryKeyName;
	private String attributeName;
	private String columnName;
	private ObjectIdentifier objectIdentifier;

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getPrimaryKeyName()
	{
		return primaryKeyName;
	}

	public void setPrimaryKeyName(String primaryKeyName)
	{
		this.primaryKeyName = primaryKeyName;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public void setAttributeName(String attributeName)
	{
		this.attributeName = attributeName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public ObjectIdentifier getObjectIdentifier()
	{
		return objectIdentifier;
	}

	public void setObjectIdentifier(ObjectIdentifier objectIdentifier)
	{
		this.objectIdentifier = objectIdentifier;
	}
}
