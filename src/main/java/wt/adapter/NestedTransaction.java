package wt.adapter;

import wt.pom.Transaction;

public class NestedTransaction {

    private final Transaction transaction;
    private final NestedTransaction parent;

    public NestedTransaction(Transaction transaction, NestedTransaction parent) {
        this.transaction = transaction;
        this.parent = parent;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public NestedTransaction getParent() {
        return parent;
    }
}
