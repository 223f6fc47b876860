package wt.lifecycle;

import wt.util.WTException;

public interface LifeCycleServiceSvr {

    public void updateHistory(String newName, String oldName) throws WTException;
}
