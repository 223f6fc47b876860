package wt.associativity;

import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface AssociativeService {

    public WTCollection newBranch(WTCollection collectionOfRoots, AssociativeNewBranchParams iparams) throws WTException, WTPropertyVetoException;

    public WTCollection _newBranch(WTCollection collectionOfRoots, AssociativeNewBranchParams iparams) throws WTException, WTPropertyVetoException;
}
