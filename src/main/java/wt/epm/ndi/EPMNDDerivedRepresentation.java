package wt.epm.ndi;

import java.util.Collection;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public interface EPMNDDerivedRepresentation {

    public String getCADName() throws WTException;

    public ObjectIdentifier getObjectId() throws WTException;

    public Collection<EPMNDDerivedFrom> getDerivedFrom();
}
