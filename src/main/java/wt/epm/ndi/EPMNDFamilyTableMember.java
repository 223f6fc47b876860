package wt.epm.ndi;

import java.util.List;
import java.util.Map;

import wt.util.WTException;

public interface EPMNDFamilyTableMember {

    public String getAsStoredName() throws WTException;

    public String getCadName() throws WTException;

    public Map getCellValues() throws WTException;

    public List getColumns() throws WTException;

    public List getInstances() throws WTException;

    public int getVerifyStatus() throws WTException;

    public boolean isLocked() throws WTException;
}
