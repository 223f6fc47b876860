package wt.associativity;

import wt.fc.collections.WTCollection;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DefaultAssociativeNewBranchDelegate implements AssociativeNewBranchDelegate {

    public WTCollection newBranch(WTCollection collectionOfRoots, AssociativeNewBranchParams iparams) throws WTException, WTPropertyVetoException {
        return ServiceFactory.getService(AssociativeService.class)._newBranch(collectionOfRoots, iparams);
    }
}
