package wt.esi;

import wt.services.ac.DefaultServices;
import wt.util.WTException;

public class ERPMaterialDelegateFactory {

    private static final String RESOURCE = "wt.esi.esiResource";

    public OwnershipNavigationDelegate getOwnershipNavigationDelegate() throws WTException {
        OwnershipNavigationDelegate delegate = (OwnershipNavigationDelegate) DefaultServices.getService(ERPMaterial.class, OwnershipNavigationDelegate.class, null);
        if (delegate == null)
            throw new WTException(RESOURCE, "NULL_ARGUMENT", new Object[] { "delegate" });
        return delegate;
    }
}
