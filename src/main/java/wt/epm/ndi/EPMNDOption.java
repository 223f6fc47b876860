package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDOption {

    public String getName() throws WTException;
}
