package wt.epm.clients.htmltemplates;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.epm.clients.htmltemplates.htmltemplatesResource")
public final class htmltemplatesResource extends WTListResourceBundle
{
    @RBEntry("CAD Name")
    public static final String CAD_NAME = "1";

    @RBEntry("Instance")
    public static final String INSTANCE = "2";

    @RBEntry("Generic")
    public static final String GENERIC = "3";

    @RBEntry("Instance Type")
    public static final String INSTANCE_TYPE = "4";

    @RBEntry("Generic")
    public static final String GENERIC_TABLE = "7";

    @RBEntry("Other Instances")
    public static final String OTHER_INSTANCES = "8";

    @RBEntry("Instances")
    public static final String INSTANCES = "9";

    @RBEntry("Describes")
    public static final String DESCRIBES = "10";

    @RBEntry("Used")
    public static final String USED = "11";

    @RBEntry("Relation")
    public static final String RELATION = "12";
}
