package wt.inf.template;

import wt.inf.container.WTContainerException;

public class WTContainerTemplateException extends WTContainerException {

    static final long serialVersionUID = 1;

    public WTContainerTemplateException(Throwable nestedException) {
        super(nestedException);
    }

    public WTContainerTemplateException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }

    public WTContainerTemplateException(Throwable nestedException, String resource, String key, Object[] args) {
        super(nestedException, resource, key, args);
    }
}
