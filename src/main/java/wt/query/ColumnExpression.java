package wt.query;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface ColumnExpression extends RelationalExpression
{
	Class getJavaType() throws WTException;

	int getFromCount();

	String getColumnAlias();

	void setColumnAlias(String columnAlias) throws WTPropertyVetoException;
}
