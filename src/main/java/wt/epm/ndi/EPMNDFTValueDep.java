package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDFTValueDep {

    public int getType() throws WTException;

    public String getUniqueId() throws WTException;

    public Object getValue() throws WTException;
}
