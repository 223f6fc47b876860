package wt.fc;

import wt.util.WTException;

public class ModificationNotAllowedException extends WTException
{
	static final long serialVersionUID = 1;
}
