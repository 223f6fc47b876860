package wt.eff.format;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.eff.format.formatResource")
public final class formatResource extends WTListResourceBundle {

    @RBEntry("The start value \"{0}\" is greater than the end value \"{1}\".")
    public static final String START_GREATER_THAN_END = "START_GREATER_THAN_END";

    @RBEntry("The date is not valid.")
    public static final String INVALID_DATE = "INVALID_DATE";

    @RBEntry("The start of the range may not be empty.")
    public static final String EMPTY_START_RANGE = "EMPTY_START_RANGE";

    @RBEntry("The date may not be empty.")
    public static final String EMPTY_DATE = "EMPTY_DATE";

    @RBEntry("The range value may not be empty.")
    public static final String EMPTY_RANGE = "EMPTY_RANGE";

    @RBEntry("The value does not have the length the format requires.")
    public static final String INVALID_LENGTH = "INVALID_LENGTH";

    @RBEntry("The value does not start with the prefix the format requires.")
    public static final String INVALID_PREFIX = "INVALID_PREFIX";

    @RBEntry("The numeric part of the value may contain digits only.")
    public static final String INVALID_CHARS = "INVALID_CHARS";

    @RBEntry("The value does not end with the suffix the format requires.")
    public static final String INVALID_SUFFIX = "INVALID_SUFFIX";

    @RBEntry("The values cannot be compared: they do not match the format.")
    public static final String INVALID_COMPARE = "INVALID_COMPARE";

    @RBEntry("The value does not match the format, so nothing can be added to it.")
    public static final String RANGE_ERR = "RANGE_ERR";

    @RBEntry("The length of the numeric part must be between 1 and 18.")
    public static final String PREFERENCE_LENGTH_ERR = "PREFERENCE_LENGTH_ERR";

    @RBEntry("The result is outside the values the format allows.")
    public static final String RESULT_RANGE_ERR = "RESULT_RANGE_ERR";

    @RBEntry("Alphanumeric unit format")
    public static final String ALPHA_NUMERIC_UNIT_FORMAT_NAME = "ALPHA_NUMERIC_UNIT_FORMAT_NAME";

    @RBEntry("Unit values made of a prefix, a numeric part of fixed length and a suffix")
    public static final String ALPHA_NUMERIC_UNIT_FORMAT_DESCRIPTION = "ALPHA_NUMERIC_UNIT_FORMAT_DESCRIPTION";

    @RBEntry("Default date format")
    public static final String DEFAULT_DATE_FORMAT_NAME = "DEFAULT_DATE_FORMAT_NAME";

    @RBEntry("Date values in the date formats of the system")
    public static final String DEFAULT_DATE_FORMAT_DESCRIPTION = "DEFAULT_DATE_FORMAT_DESCRIPTION";
}
