package wt.associativity;

import wt.services.ac.DefaultServices;
import wt.util.WTException;

public class AssociativeDelegateFactory {

    public AssociativeNewBranchDelegate getAssociativeNewBranchDelegate(Class type) throws WTException {
        AssociativeNewBranchDelegate delegate =
            (AssociativeNewBranchDelegate) DefaultServices.getService(type, AssociativeNewBranchDelegate.class, null);
        return delegate != null ? delegate : new DefaultAssociativeNewBranchDelegate();
    }
}
