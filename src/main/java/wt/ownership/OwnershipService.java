package wt.ownership;

import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

@RemoteInterface
public interface OwnershipService {

    public Ownable takeOwnership(Ownable object) throws WTException;

    public WTCollection takeOwnership(WTCollection objects) throws WTException;

    public Ownable releaseOwnership(Ownable object) throws WTException;

    public WTCollection releaseOwnership(WTCollection objects) throws WTException;

    public WTCollection assignOwnership(WTCollection objects, WTPrincipal owner) throws WTException;

    public Ownable releaseOwnership(Ownable object, boolean useCOIForThisOperation) throws WTException;

    public Ownable assignOwnership(Ownable object, WTPrincipalReference owner, boolean useCOIForThisOperation) throws WTException;
}
