package wt.org;

import java.util.HashMap;

import wt.util.WTException;

public class PrincipalRepairFailedException extends WTException {

    static final long serialVersionUID = 1;

    private final HashMap failedPrincipalsAndCauses;

    public PrincipalRepairFailedException(Throwable nestedThrowable, WTPrincipal principal) {
        super(nestedThrowable, "Repair of " + principal + " failed");
        failedPrincipalsAndCauses = new HashMap(1);
        failedPrincipalsAndCauses.put(principal, nestedThrowable);
    }

    public PrincipalRepairFailedException(HashMap failedPrincipalsAndCauses) {
        super("Repair of " + failedPrincipalsAndCauses.keySet() + " failed");
        this.failedPrincipalsAndCauses = failedPrincipalsAndCauses;
    }

    public HashMap getFailedPrincipalsAndCauses() {
        return failedPrincipalsAndCauses;
    }
}
