package wt.epm.upload;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.epm.upload.EPMUploadConflictsRB")
public final class EPMUploadConflictsRB extends WTListResourceBundle
{
    @RBEntry("The document belongs to organization {0}, not to organization {1}.")
    public static final String ORGANIZATION_DIFFERS = "23";

    @RBEntry("{0} has derived representation histories but is not marked as derived.")
    public static final String DERIVED_HISTORIES_NOT_DERIVED = "31";

    @RBEntry("{0} is marked as derived but has no derived representation histories.")
    public static final String DERIVED_WITHOUT_HISTORIES = "32";
}
