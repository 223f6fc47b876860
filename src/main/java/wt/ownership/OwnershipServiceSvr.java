package wt.ownership;

import wt.fc.collections.WTCollection;
import wt.org.WTPrincipal;
import wt.util.WTException;

public interface OwnershipServiceSvr {

    public WTCollection changeOwnership(WTCollection objects, WTPrincipal owner, boolean persist) throws WTException;

    public Ownable changeOwner(Ownable object, WTPrincipal owner, boolean persist) throws WTException;

    public void replaceOwnership(Ownable target, Ownable source, boolean persist) throws WTException;
}
