package wt.epm.ndi;

import wt.epm.structure.EPMReferenceType;
import wt.util.WTException;

public interface EPMNDReferenceLink extends EPMNDDependency {

    public EPMReferenceType getReferenceType() throws WTException;

    public EPMNDSoftType getSoftType() throws WTException;
}
