package wt.effectivity;

import wt.util.WTException;

public class EffectivityException extends WTException {

    static final long serialVersionUID = 1;

    public EffectivityException(String resource, String key, Object[] params) {
        super(resource, key, params);
    }
}
