package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDAttribute {

    public EPMNDValue getAttributeValue() throws WTException;

    public EPMNDAttributeDefinition getDefinition() throws WTException;
}
