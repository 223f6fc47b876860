package wt.epm.navigator.query;

import wt.util.WTException;

public interface ResultCollector
{
	void addRow(Object[] row) throws WTException;
}
