package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDFamilyTable {

    public String getName() throws WTException;

    public EPMNDFamilyTableMember getTopMember() throws WTException;
}
