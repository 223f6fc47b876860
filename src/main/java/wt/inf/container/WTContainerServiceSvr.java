package wt.inf.container;

import wt.org.WTOrganization;
import wt.util.WTException;

public interface WTContainerServiceSvr {

    public WTOrganization getOrganization(Object requestor) throws WTException;
}
