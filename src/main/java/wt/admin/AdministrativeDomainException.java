package wt.admin;

import wt.util.WTException;

public class AdministrativeDomainException extends WTException {

    private static final long serialVersionUID = 1L;

    public AdministrativeDomainException(String message) {
        super(message);
    }

    public AdministrativeDomainException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }

    public AdministrativeDomainException(Throwable nestedException, String resource, String key, Object[] args) {
        super(nestedException, resource, key, args);
    }
}
