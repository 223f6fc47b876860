package wt.inf.team;

import wt.util.WTException;

public class CheckedOutObjectsError extends WTException {

    static final long serialVersionUID = 1;

    public CheckedOutObjectsError(String resource, String key, Object[] args) {
        super(resource, key, args);
    }
}
