package wt.configurablelink;

import java.rmi.RemoteException;

import wt.fc.collections.WTValuedMap;
import wt.iba.value.service.IBAValueHelper;
import wt.util.WTException;

class CopyConfigurableLinkAttributesHelper {

    void updateIBAValues(WTValuedMap linksToSources) throws WTException {
        if (linksToSources.isEmpty()) {
            return;
        }
        try {
            IBAValueHelper.service.copyAttributes(linksToSources, true);
        } catch (RemoteException e) {
            throw new WTException(e);
        }
    }
}
