package wt.introspection;

import java.io.Serializable;

public class CriteriaDescriptor implements Serializable {
	static final long serialVersionUID = 1;

	private final String tableName1;
	private final String columnName1;
	private final String operator;
	private final String tableName2;
	private final String columnName2;

	public CriteriaDescriptor(String tableName1, String columnName1, String operator, String tableName2,
			String columnName2) {
		this.tableName1 = tableName1;
		this.columnName1 = columnName1;
		this.operator = operator;
		this.tableName2 = tableName2;
		this.columnName2 = columnName2;
	}

	public String getTableName1() {
		return tableName1;
	}

	public String getColumnName1() {
		return columnName1;
	}

	public String getOperator() {
		return operator;
	}

	public String getTableName2() {
		return tableName2;
	}

	public String getColumnName2() {
		return columnName2;
	}
}
