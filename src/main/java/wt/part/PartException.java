package wt.part;

import wt.util.WTException;

public class PartException extends WTException {

    static final long serialVersionUID = 1;

    public PartException(Throwable t) {
        super(t);
    }
}
