package wt.verification;

import java.util.Iterator;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public final class VerificationHelper {

    private VerificationHelper() {
    }

    public static void verify(Persistable obj) throws WTException {
        if (obj == null || CallContext.isTrustedCall() || !PersistenceHelper.isPersistent(obj)) {
            return;
        }
        Persistable stored = PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(obj));
        if (stored == null) {
            throw new ObjectNoLongerExistsException(String.valueOf(PersistenceHelper.getObjectIdentifier(obj)));
        }
    }

    public static void verify(WTCollection objects) throws WTException {
        if (objects == null || CallContext.isTrustedCall()) {
            return;
        }
        for (Iterator it = objects.persistableIterator(); it.hasNext();) {
            verify((Persistable) it.next());
        }
    }
}
