package wt.adapter;

import wt.util.WTException;

public class WebjectServiceException extends WTException {

    static final long serialVersionUID = 1;

    public WebjectServiceException(Throwable nestedException) {
        super(nestedException);
    }

    public WebjectServiceException(Throwable nestedException, String resource, String key, Object[] args) {
        super(nestedException, resource, key, args);
    }
}
