package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDReferenceControl {

    public int getGeomRestr() throws WTException;

    public boolean isGeomRestrRecursive() throws WTException;

    public int getScope() throws WTException;

    public int getViolRestriction() throws WTException;
}
