package wt.util.xml.io;

import wt.util.xml.XMLMechanismException;

public class XMLIOException extends XMLMechanismException {

    static final long serialVersionUID = 1;

    public XMLIOException(Throwable nestedThrowable) {
        super(nestedThrowable);
    }
}
