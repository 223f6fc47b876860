package wt.container.batch;

import java.io.Serializable;

import wt.util.WTException;

public class TransactionResult implements Serializable {

    private final int assertionIndex;
    private final WTException exception;

    public TransactionResult(int assertionIndex, WTException exception) {
        this.assertionIndex = assertionIndex;
        this.exception = exception;
    }

    public int getAssertionIndex() {
        return assertionIndex;
    }

    public WTException getException() {
        return exception;
    }
}
