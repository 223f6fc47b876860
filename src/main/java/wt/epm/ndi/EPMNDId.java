package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDId {

    public Object getId() throws WTException;
}
