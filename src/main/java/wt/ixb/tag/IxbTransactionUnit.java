package wt.ixb.tag;

import java.util.HashSet;
import java.util.Set;

public class IxbTransactionUnit {

    private final int index;
    private final Set<String> objectIdentifiers = new HashSet<String>();
    private int count;

    public IxbTransactionUnit(int index) {
        this.index = index;
    }

    public synchronized void add(String objectIdentifier) {
        objectIdentifiers.add(objectIdentifier);
    }

    public synchronized boolean contains(String objectIdentifier) {
        return objectIdentifiers.contains(objectIdentifier);
    }

    public synchronized void incrementCount() {
        count++;
    }

    public String getTransactionTagName() {
        return IxTagNameBuilder.TRANSACTION_PREFIX + index;
    }
}
