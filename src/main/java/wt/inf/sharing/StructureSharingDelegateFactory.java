package wt.inf.sharing;

import wt.services.ac.DefaultServices;
import wt.util.WTException;

public class StructureSharingDelegateFactory {

    public StructureSharingDelegate get(Class type) throws WTException {
        StructureSharingDelegate delegate = (StructureSharingDelegate) DefaultServices.getService(type, StructureSharingDelegate.class, null);
        if (delegate == null)
            throw new WTException("No " + StructureSharingDelegate.class.getName() + " for " + type.getName());
        return delegate;
    }
}
