package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDFTValue extends EPMNDValue {

    public int getType() throws WTException;

    public double getDoubleEpsilon() throws WTException;
}
