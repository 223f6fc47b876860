package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDParameterDefinition {

    public String getDefName() throws WTException;

    public int getInternalId() throws WTException;

    public int getType() throws WTException;

    public int getValueType() throws WTException;
}
