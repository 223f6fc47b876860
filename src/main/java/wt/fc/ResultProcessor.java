package wt.fc;

import wt.util.WTException;

public interface ResultProcessor
{
	void addElement(Object element) throws WTException;

	int size();
}
