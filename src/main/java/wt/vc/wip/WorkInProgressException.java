package wt.vc.wip;

import wt.util.WTException;

public class WorkInProgressException extends WTException {

    static final long serialVersionUID = 1;

    public WorkInProgressException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public WorkInProgressException(Throwable nested, String resource, String key, Object[] inserts) {
        super(nested, resource, key, inserts);
    }
}
