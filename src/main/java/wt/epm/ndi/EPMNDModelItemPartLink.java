package wt.epm.ndi;

import wt.epm.modelitems.link.ModelItemPartLinkType;
import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public interface EPMNDModelItemPartLink {

    public ModelItemPartLinkType getLinkType() throws WTException;

    public String getToAsStoredName() throws WTException;

    public ObjectIdentifier getToPartMasterId() throws WTException;
}
