package wt.associativity;

import wt.services.ac.DefaultServices;
import wt.util.WTException;

public class BomDelegateFactory {

    public EquivalenceBasicControlDelegate getEquivalenceBasicControlDelegate(Object downstream) throws WTException {
        EquivalenceBasicControlDelegate delegate = (EquivalenceBasicControlDelegate) DefaultServices.getService(downstream.getClass(),
                EquivalenceBasicControlDelegate.class, null);
        return delegate != null ? delegate : new DefaultEquivalenceBasicControlDelegate();
    }

    public CopyEquivalenceLinkForwardDelegate getCopyEquivalenceLinkForwardDelegate(Object iterated) throws WTException {
        CopyEquivalenceLinkForwardDelegate delegate = (CopyEquivalenceLinkForwardDelegate) DefaultServices.getService(iterated.getClass(),
                CopyEquivalenceLinkForwardDelegate.class, null);
        return delegate != null ? delegate : new DefaultCopyEquivalenceLinkForwardDelegate();
    }
}
