package wt.epm.ndi;

import java.util.Collection;

import wt.epm.EPMDocSubType;
import wt.epm.EPMDocumentType;
import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public interface EPMNDDependency {

    public Collection getAttributes() throws WTException;

    public String getToAsStoredName() throws WTException;

    public String getToCadName() throws WTException;

    public ObjectIdentifier getToMasterId() throws WTException;

    public EPMDocSubType getToSubType() throws WTException;

    public EPMDocumentType getToType() throws WTException;

    public int getType() throws WTException;

    public String getUniqueId() throws WTException;

    public boolean isRequired() throws WTException;
}
