package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDSpaceId extends EPMNDId {

    public String getSpaceName() throws WTException;
}
