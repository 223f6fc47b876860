package wt.workflow;

import wt.util.WTException;

public class WfException extends WTException {

    static final long serialVersionUID = 1;

    public WfException(Throwable nested, String message) {
        super(nested, message);
    }
}
