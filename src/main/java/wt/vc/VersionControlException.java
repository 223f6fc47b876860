package wt.vc;

import wt.util.WTException;

public class VersionControlException extends WTException {

    static final long serialVersionUID = 1;

    public VersionControlException(String message) {
        super(message);
    }

    public VersionControlException(Throwable cause) {
        super(cause);
    }

    public VersionControlException(String resource, String key, Object[] params) {
        super(resource, key, params);
    }
}
