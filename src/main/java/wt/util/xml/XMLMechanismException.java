package wt.util.xml;

import wt.util.WTException;

public class XMLMechanismException extends WTException {

    static final long serialVersionUID = 1;

    public XMLMechanismException(Throwable nestedThrowable) {
        super(nestedThrowable);
    }
}
