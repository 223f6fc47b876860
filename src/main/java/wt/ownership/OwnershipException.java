package wt.ownership;

import wt.util.WTException;

public class OwnershipException extends WTException {

    static final long serialVersionUID = 1;

    public OwnershipException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }
}
