package wt.lite;

import wt.util.WTException;

public interface CloneUpdateable extends Cloneable {

	void update(CloneUpdateable updateable) throws WTException;

	Object clone();
}
