package wt.fc;

import wt.util.WTException;

public interface FilterResultProcessor extends ResultProcessor
{
	ResultProcessor getResultProcessor();

	void setResultProcessor(ResultProcessor processor);

	void filter() throws WTException;

	void clear() throws WTException;
}
