package wt.inf.sharing;

import wt.inf.container.WTContainer;
import wt.services.ac.DefaultServices;
import wt.util.WTException;

public class DataSharingDelegateFactory {

    public DataSharingDelegate get(WTContainer container) throws WTException {
        DataSharingDelegate delegate = (DataSharingDelegate) DefaultServices.getService(container, DataSharingDelegate.class, null);
        if (delegate == null)
            throw new WTException("No " + DataSharingDelegate.class.getName() + " for " + container.getClass().getName());
        return delegate;
    }
}
