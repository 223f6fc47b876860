package wt.iba.constraint;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.iba.constraint.constraintResource")
public final class constraintResource extends WTListResourceBundle {

    @RBEntry("Value cardinality")
    public static final String CARDINALITY_SHORT = "card0";

    @RBEntry("Limits the number of values an attribute can have.")
    public static final String CARDINALITY_LONG = "card1";

    @RBEntry("Cardinality")
    public static final String CARDINALITY_NAME = "card2";

    @RBEntry("Value mutability")
    public static final String MUTABILITY_SHORT = "muta0";

    @RBEntry("Limits the changes that can be made to the values of an attribute.")
    public static final String MUTABILITY_LONG = "muta1";

    @RBEntry("Mutability")
    public static final String MUTABILITY_NAME = "muta2";

    @RBEntry("One of: {0}")
    public static final String STRING_SET_SHORT = "sdsmsg0";

    @RBEntry("The value must be one of: {0}.")
    public static final String STRING_SET_LONG = "sdsmsg1";

    @RBEntry("String set")
    public static final String STRING_SET_NAME = "sdsmsg2";

    @RBEntry("Single valued")
    public static final String SINGLE_VALUED_SHORT = "svmsg0";

    @RBEntry("The attribute can have only one value.")
    public static final String SINGLE_VALUED_LONG = "svmsg1";

    @RBEntry("Single valued")
    public static final String SINGLE_VALUED_NAME = "svmsg2";

    @RBEntry("The attribute \"{0}\" can have only one value.")
    public static final String SINGLE_VALUED_VIOLATED = "svmsg3";

    @RBEntry("Value required")
    public static final String VALUE_REQUIRED_SHORT = "vrmsg0";

    @RBEntry("The attribute must have a value.")
    public static final String VALUE_REQUIRED_LONG = "vrmsg1";

    @RBEntry("Value required")
    public static final String VALUE_REQUIRED_NAME = "vrmsg2";

    @RBEntry("The attribute \"{0}\" must have a value.")
    public static final String VALUE_REQUIRED_VIOLATED = "vrmsg3";

    @RBEntry("Immutable")
    public static final String IMMUTABLE_SHORT = "immmsg0";

    @RBEntry("A stored value of the attribute can't be changed or deleted.")
    public static final String IMMUTABLE_LONG = "immmsg1";

    @RBEntry("Immutable")
    public static final String IMMUTABLE_NAME = "immmsg2";

    @RBEntry("A stored value of the attribute \"{0}\" can't be changed or deleted.")
    public static final String IMMUTABLE_VIOLATED = "immmsg3";

    @RBEntry("Range {0}")
    public static final String RANGE_SHORT = "rngmsg0";

    @RBEntry("The value must be in the range {0}.")
    public static final String RANGE_LONG = "rngmsg1";

    @RBEntry("Range")
    public static final String RANGE_NAME = "rngmsg2";

    @RBEntry("One of: {0}")
    public static final String NUMBER_SET_SHORT = "ndsmsg0";

    @RBEntry("The value must be one of: {0}.")
    public static final String NUMBER_SET_LONG = "ndsmsg1";

    @RBEntry("Value set")
    public static final String NUMBER_SET_NAME = "ndsmsg2";
}
