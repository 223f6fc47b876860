package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDValue {

    public Object getValue() throws WTException;

    public String getDescription() throws WTException;

    public String getValueUnit() throws WTException;

    public EPMNDParameterUnitInfo getValueUnitInfo() throws WTException;
}
