package wt.epm.util;

import java.util.AbstractCollection;
import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTRuntimeException;

class WTCollectionWraper extends AbstractCollection {
    private final WTCollection collection;
    private final int iteratorKind;

    WTCollectionWraper(WTCollection collection, int iteratorKind) {
        this.collection = collection;
        this.iteratorKind = iteratorKind;
    }

    public Iterator iterator() {
        switch (iteratorKind) {
        case 0:
            return collection.referenceIterator();
        case 2:
            return collection.queryKeyIterator();
        default:
            try {
                return collection.persistableIterator();
            } catch (WTException e) {
                throw new WTRuntimeException(e);
            }
        }
    }

    public int size() {
        return collection.size();
    }
}
