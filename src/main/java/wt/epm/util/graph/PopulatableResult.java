package wt.epm.util.graph;

import java.util.ArrayList;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface PopulatableResult {

    public void populate(WTCollection objList, WTCollection linkList) throws WTException;

    public void populate(ArrayList objList) throws WTException;
}
