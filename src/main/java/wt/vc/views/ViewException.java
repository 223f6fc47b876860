package wt.vc.views;

import wt.util.WTException;

public class ViewException extends WTException {

    static final long serialVersionUID = 1;

    public ViewException(String resource, String key, Object[] params) {
        super(resource, key, params);
    }
}
