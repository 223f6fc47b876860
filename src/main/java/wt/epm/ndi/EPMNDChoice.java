package wt.epm.ndi;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public interface EPMNDChoice {

    public String getName() throws WTException;

    public ObjectIdentifier getObjectId() throws WTException;

    public EPMNDOption getOption() throws WTException;
}
