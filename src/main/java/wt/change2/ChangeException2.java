package wt.change2;

import wt.util.WTException;

public class ChangeException2 extends WTException {

    static final long serialVersionUID = 1;

    public ChangeException2(String resource, String key, Object[] params) {
        super(resource, key, params);
    }
}
