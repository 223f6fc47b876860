package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDFamilyTableColumn {

    public int getAttribute() throws WTException;

    public String getName() throws WTException;

    public String getTitle() throws WTException;

    public int getType() throws WTException;
}
