package wt.org;

public class PrincipalStatus extends _PrincipalStatus {

    static final long serialVersionUID = 1;

    public static final PrincipalStatus UNSET = toPrincipalStatus("UNSET");
    public static final PrincipalStatus REPLICATED = toPrincipalStatus("REPLICATED");
    public static final PrincipalStatus PENDING = toPrincipalStatus("PENDING");
}
