package wt.util;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.util.utilResource")
public final class utilResource extends WTListResourceBundle
{
    @RBEntry("The requested cache size exceeds the maximum size allowed.")
    public static final String CACHE_SIZE_TOO_LARGE = "5";

    @RBEntry("Nested exception is: ")
    public static final String NESTED_EXCEPTION = "100";

    @RBEntry("Registry \"{0}\" could not be read.")
    public static final String REGISTRY_NOT_FOUND = "101";

    @RBEntry("True")
    public static final String BOOLEAN_TRUE = "102";

    @RBEntry("False")
    public static final String BOOLEAN_FALSE = "103";
}
