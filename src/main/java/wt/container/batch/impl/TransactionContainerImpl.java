package wt.container.batch.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import wt.container.batch.Assertion;
import wt.container.batch.TransactionContainer;

public class TransactionContainerImpl implements TransactionContainer, Serializable {

    static final long serialVersionUID = 1;

    private final Vector<Assertion> assertions = new Vector<Assertion>();

    public Enumeration getAssertions() {
        return Collections.enumeration(assertions);
    }

    void addAssertion(Assertion assertion) {
        assertions.addElement(assertion);
    }
}
