package wt.container.batch;

import java.util.Enumeration;

public interface TransactionContainer {

    Enumeration getAssertions();

    void clearAll();

    boolean setTransactionResults(TransactionResult[] results);
}
