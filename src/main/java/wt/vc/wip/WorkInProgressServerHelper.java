package wt.vc.wip;

import java.util.Map;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.pom.Transaction;
import wt.util.WTException;

public class WorkInProgressServerHelper {

    private static final String VALIDATE_MODIFIABLE_KEY = WorkInProgressServerHelper.class.getName() + ".validateModifiable";

    public static void putInTxMapForValidateModifiable(WTCollection objects) throws WTException {
        Map map = Transaction.getGlobalMap();
        if (map == null)
            return;
        WTCollection registered = (WTCollection) map.get(VALIDATE_MODIFIABLE_KEY);
        if (registered == null) {
            registered = new WTHashSet();
            map.put(VALIDATE_MODIFIABLE_KEY, registered);
        }
        registered.addAll(objects);
    }

    public static WTCollection getTxMapForValidateModifiable() throws WTException {
        Map map = Transaction.getGlobalMap();
        return (map == null) ? null : (WTCollection) map.get(VALIDATE_MODIFIABLE_KEY);
    }
}
