package wt.org;

public class AmbiguousPrincipalException extends OrganizationServicesException {

    static final long serialVersionUID = 1;

    public AmbiguousPrincipalException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
        super(nestedThrowable, resourceBundle, messageKey, textInserts);
    }
}
