package wt.org;

import wt.util.WTException;

public class OrganizationServicesException extends WTException {

    static final long serialVersionUID = 1;

    public OrganizationServicesException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
        super(nestedThrowable, resourceBundle, messageKey, textInserts);
    }
}
