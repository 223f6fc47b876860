package wt.epm.navigator;

import wt.util.WTException;

public class EPMNavigatorException extends WTException {

    static final long serialVersionUID = 1;

    public EPMNavigatorException(String msg) {
        super(msg);
    }
}
