package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDParameterUnitInfo {

    public double getScaleFactor() throws WTException;

    public double getOffset() throws WTException;

    public String getUnitSystem() throws WTException;

    public String getNotation() throws WTException;
}
