package wt.series;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.series.seriesResource")
public final class seriesResource extends WTListResourceBundle {

    @RBEntry("The series file could not be read: {0}")
    public static final String PRIVATE_CONSTANT_1 = "1";

    @RBEntry("A series has no name")
    public static final String PRIVATE_CONSTANT_2 = "2";

    @RBEntry("The series name \"{0}\" is used more than once")
    public static final String PRIVATE_CONSTANT_3 = "3";

    @RBEntry("Series \"{0}\" has the alias \"{1}\", but alias names are not allowed (wt.series.allowAliasNames)")
    public static final String PRIVATE_CONSTANT_4 = "4";

    @RBEntry("Series \"{0}\" has no values")
    public static final String PRIVATE_CONSTANT_5 = "5";

    @RBEntry("Value {1} of series \"{0}\" is empty")
    public static final String PRIVATE_CONSTANT_6 = "6";

    @RBEntry("Series \"{0}\" has the value \"{1}\" more than once")
    public static final String PRIVATE_CONSTANT_7 = "7";

    @RBEntry("File based series loader")
    public static final String PRIVATE_CONSTANT_9 = "9";

    @RBEntry("Reads or loads the file based version series")
    public static final String PRIVATE_CONSTANT_10 = "10";

    @RBEntry("The file based series were loaded.")
    public static final String PRIVATE_CONSTANT_11 = "11";

    @RBEntry("Loading the file based series ...")
    public static final String PRIVATE_CONSTANT_12 = "12";

    @RBEntry("The file based series in \"{0}\" were not loaded.")
    public static final String PRIVATE_CONSTANT_23 = "23";

    @RBEntry("Usage: java wt.series.LoadFileBasedSeries <file> -read | -load")
    public static final String PRIVATE_CONSTANT_25 = "25";

    @RBEntry("The file based series were written to \"{0}\".")
    public static final String PRIVATE_CONSTANT_26 = "26";

    @RBEntry("The file based series could not be written to \"{0}\".")
    public static final String PRIVATE_CONSTANT_27 = "27";

    @RBEntry("There are no file based series to read.")
    public static final String PRIVATE_CONSTANT_28 = "28";

    @RBEntry("The file \"{0}\" does not exist or is empty.")
    public static final String PRIVATE_CONSTANT_29 = "29";

    @RBEntry("\"{0}\" is not a value of series \"{1}\"")
    public static final String PRIVATE_CONSTANT_30 = "30";

    @RBEntry("Series \"{0}\" has no value after \"{1}\"")
    public static final String PRIVATE_CONSTANT_31 = "31";

    @RBEntry("Series \"{0}\" has no level {1}")
    public static final String PRIVATE_CONSTANT_32 = "32";

    @RBEntry("\"{0}\" does not name a series of {1}")
    public static final String PRIVATE_CONSTANT_33 = "33";
}
