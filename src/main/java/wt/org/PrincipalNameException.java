package wt.org;

public class PrincipalNameException extends OrganizationServicesException {

    static final long serialVersionUID = 1;

    public PrincipalNameException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
        super(nestedThrowable, resourceBundle, messageKey, textInserts);
    }
}
