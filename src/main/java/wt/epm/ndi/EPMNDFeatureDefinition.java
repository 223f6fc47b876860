package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDFeatureDefinition {

    public String getDefName() throws WTException;

    public int getInternalId() throws WTException;

    public int getType() throws WTException;
}
