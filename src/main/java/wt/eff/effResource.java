package wt.eff;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.eff.effResource")
public final class effResource extends WTListResourceBundle {

    @RBEntry("-")
    public static final String PRIVATE_CONSTANT_0 = "0";

    @RBEntry(",")
    public static final String PRIVATE_CONSTANT_1 = "1";

    @RBEntry("The range \"{0}\" to \"{1}\" is not valid.")
    public static final String PRIVATE_CONSTANT_3 = "3";

    @RBEntry("{0} is checked out or being edited by another user and cannot be modified.")
    public static final String PRIVATE_CONSTANT_31 = "31";

    @RBEntry("The product instance {0} has no build date.")
    public static final String PRIVATE_CONSTANT_32 = "32";

    @RBEntry("The build date {1} of the product instance {0} is after the start of its effectivity.")
    public static final String PRIVATE_CONSTANT_33 = "33";

    @RBEntry("{0} is not a concrete effectivity class.")
    public static final String PRIVATE_CONSTANT_43 = "43";

    @RBEntry("A required argument is null.")
    public static final String PRIVATE_CONSTANT_60 = "60";

    @RBEntry("The object is not a {0}.")
    public static final String PRIVATE_CONSTANT_61 = "61";

    @RBEntry("The parameter \"{0}\" is required.")
    public static final String PRIVATE_CONSTANT_62 = "62";

    @RBEntry("The changeable must be a {0}.")
    public static final String PRIVATE_CONSTANT_63 = "63";

    @RBEntry("No active effectivity exists for the pending effectivity type {0}.")
    public static final String PRIVATE_CONSTANT_71 = "71";

    @RBEntry("The changeable is not in a context.")
    public static final String PRIVATE_CONSTANT_72 = "72";

    @RBEntry("A preference of the effectivity service has a value of the wrong type.")
    public static final String PRIVATE_CONSTANT_90 = "90";

    @RBEntry("The effectivity has no changeable.")
    public static final String PRIVATE_CONSTANT_100 = "100";

    @RBEntry("The changeable cannot carry effectivity.")
    public static final String PRIVATE_CONSTANT_101 = "101";

    @RBEntry("The effectivity has no form.")
    public static final String PRIVATE_CONSTANT_102 = "102";

    @RBEntry("The effectivity form is not valid for the changeable.")
    public static final String PRIVATE_CONSTANT_103 = "103";

    @RBEntry("This effectivity needs an effectivity context.")
    public static final String PRIVATE_CONSTANT_104 = "104";

    @RBEntry("The effectivity context is not valid.")
    public static final String PRIVATE_CONSTANT_105 = "105";

    @RBEntry("The effectivity range is empty.")
    public static final String PRIVATE_CONSTANT_106 = "106";

    @RBEntry("The effectivity of version {0} overlaps the effectivity of version {1} of {2}.")
    public static final String PRIVATE_CONSTANT_107 = "107";

    @RBEntry("The effectivity is already pending on the change activity {0}.")
    public static final String PRIVATE_CONSTANT_108 = "108";

    @RBEntry("The effectivity range does not match the format of the effectivity context.")
    public static final String PRIVATE_CONSTANT_109 = "109";

    @RBEntry("The change directive \"{0}\" was not found.")
    public static final String PRIVATE_CONSTANT_150 = "150";

    @RBEntry("The effectivity context \"{0}\" was not found.")
    public static final String PRIVATE_CONSTANT_151 = "151";

    @RBEntry("The effectivity cannot be propagated to {0}: it is checked out.")
    public static final String PRIVATE_CONSTANT_160 = "160";
}
