package wt.epm.ndi;

import java.util.Collection;

import wt.util.WTException;

public interface EPMNDModelItemExt extends EPMNDModelItem {

    public Collection getRelatedPartLinks() throws WTException;
}
