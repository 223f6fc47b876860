package wt.feedback;

import java.io.Serializable;

import wt.method.MethodFeedback;

public class WTContextUpdate implements MethodFeedback {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Serializable value;

    public WTContextUpdate(String key, Serializable value) {
        this.key = key;
        this.value = value;
    }
}
