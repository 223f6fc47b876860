package wt.epm.upload;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.epm.upload.EPMUploadConflictsRB")
public final class EPMUploadConflictsRB extends WTListResourceBundle
{
    @RBEntry("The document belongs to organization {0}, not to organization {1}.")
    public static final String ORGANIZATION_DIFFERS = "23";
}
