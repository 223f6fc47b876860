package wt.pds;

import wt.util.WTException;

public interface DMLGenerator
{
	String buildArrayTableExpression(String alias, String typeName, String selectList, Object[] values) throws WTException;
}
