package wt.container.batch.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import wt.container.batch.Assertion;
import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;

public class TransactionContainerImpl implements TransactionContainer, Serializable {

    static final long serialVersionUID = 1;

    private final Vector<Assertion> assertions = new Vector<Assertion>();

    public Enumeration getAssertions() {
        return Collections.enumeration(assertions);
    }

    public void clearAll() {
        assertions.clear();
    }

    public boolean setTransactionResults(TransactionResult[] results) {
        boolean failed = false;
        for (TransactionResult result : results) {
            if (result != null && result.getException() != null && result.getAssertionIndex() >= 0
                    && result.getAssertionIndex() < assertions.size()) {
                assertions.elementAt(result.getAssertionIndex()).setException(result.getException());
                failed = true;
            }
        }
        return failed;
    }

    void addAssertion(Assertion assertion) {
        assertions.addElement(assertion);
    }
}
