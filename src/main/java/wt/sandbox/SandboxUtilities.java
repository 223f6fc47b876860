package wt.sandbox;

import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

final class SandboxUtilities {

    private SandboxUtilities() {
    }

    static Iterator getPersistableIterator(WTCollection objects) throws WTException {
        return objects.persistableIterator();
    }
}
