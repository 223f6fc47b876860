package wt.associativity;

import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface AssociativeNewBranchDelegate {

    public WTCollection newBranch(WTCollection collectionOfRoots, AssociativeNewBranchParams iparams) throws WTException, WTPropertyVetoException;
}
