package wt.facade.rema;

import wt.util.WTException;

public interface RemaFacadeIfc {

	public boolean isInstalled();

	public boolean isRemaObject(Object o);

	public boolean isRemaObject(Class c) throws WTException;
}
