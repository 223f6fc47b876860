package wt.iba.value;

import wt.fc.WTObject;

public abstract class AbstractValue extends WTObject
{
	static final long serialVersionUID = 1;
}
