package wt.inf.container;

import wt.org.WTUser;
import wt.util.WTException;

public interface WTContainerCanCreate {

    public boolean canCreate(Class containerClass, WTUser user, WTContainerRef parentRef) throws WTException;

    public void checkCreate(Class containerClass, WTUser user, WTContainerRef parentRef) throws WTException;
}
