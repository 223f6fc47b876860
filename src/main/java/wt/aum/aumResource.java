package wt.aum;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.aum.aumResource")
public final class aumResource extends WTListResourceBundle {

    @RBEntry("The alternate unit already exists for this object")
    public static final String PRIVATE_CONSTANT_001 = "001";

    @RBEntry("The alternate unit link has no object to assign the unit to")
    public static final String PRIVATE_CONSTANT_002 = "002";

    @RBEntry("The quantity is not in the default unit of the object")
    public static final String PRIVATE_CONSTANT_003 = "003";

    @RBEntry("The unit is not an alternate unit of the object")
    public static final String PRIVATE_CONSTANT_004 = "004";

    @RBEntry("An alternate unit may not be the default unit of the object")
    public static final String PRIVATE_CONSTANT_005 = "005";

    @RBEntry("The default unit may not be changed to \"{0}\": it is an alternate unit of the object")
    public static final String PRIVATE_CONSTANT_006 = "006";

    @RBEntry("The numerator and denominator of an alternate unit must be greater than zero")
    public static final String PRIVATE_CONSTANT_007 = "007";
}
