package wt.fc;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface FilterResultProcessor extends ResultProcessor
{
	ResultProcessor getResultProcessor();

	void setResultProcessor(ResultProcessor processor) throws WTPropertyVetoException;

	void filter() throws WTException;

	void clear() throws WTException;
}
