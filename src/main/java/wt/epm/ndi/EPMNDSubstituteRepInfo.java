package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDSubstituteRepInfo {

    public int getStateID() throws WTException;

    public String getStateName() throws WTException;

    public int getType() throws WTException;
}
