package wt.epm.query.pom.impl;

import wt.query.TableColumn;

public class ClassFieldColumn extends TableColumn {
	private Class javaType;

	public ClassFieldColumn(Class javaType, String columnName) {
		super(null, columnName);
		this.javaType = javaType;
	}

	public Class getJavaType() {
		return this.javaType;
	}

	public int getFromCount() {
		return 1;
	}
}
