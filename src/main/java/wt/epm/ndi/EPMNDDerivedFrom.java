package wt.epm.ndi;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public interface EPMNDDerivedFrom {

    public String getCADName() throws WTException;

    public String getAsStoredName() throws WTException;

    public ObjectIdentifier getMasterObjectId() throws WTException;

    public ObjectIdentifier getIterationObjectId() throws WTException;

    public boolean isDirectRepresentationOf() throws WTException;
}
