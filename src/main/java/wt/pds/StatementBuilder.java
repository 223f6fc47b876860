package wt.pds;

import wt.pom.WTConnection;
import wt.util.WTException;

public interface StatementBuilder
{
	String[] buildSQL(ResultBuilder resultBuilder, WTConnection connection, boolean forUpdate) throws WTException;
}
