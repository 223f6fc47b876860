package wt.epm.ndi;

import java.util.Collection;

import wt.util.WTException;

public interface EPMNDAttributeDefinition {

    public String getDefName() throws WTException;

    public String getParamName() throws WTException;

    public int getValueType() throws WTException;

    public String getBaseUnit() throws WTException;

    public Collection getAccessList() throws WTException;
}
