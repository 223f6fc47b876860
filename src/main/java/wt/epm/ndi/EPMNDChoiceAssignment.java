package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDChoiceAssignment {

    public EPMNDChoice getChoice() throws WTException;

    public boolean isExcluded() throws WTException;
}
