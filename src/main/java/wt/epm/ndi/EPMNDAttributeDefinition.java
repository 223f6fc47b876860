package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDAttributeDefinition {

    public String getDefName() throws WTException;

    public String getParamName() throws WTException;

    public int getValueType() throws WTException;
}
