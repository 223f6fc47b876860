package wt.query;

import wt.util.WTException;

public interface PageableTableExpression extends TableExpression
{
	PageableTableExpression pagingClone() throws WTException;

	void appendSnapshotSelectId(QuerySpec where, int tableCode) throws WTException;

	void appendSnapshotSelectName(QuerySpec where, int tableCode) throws WTException;
}
