package com.ptc.core.security;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("com.ptc.core.security.securityResource")
public final class securityResource extends WTListResourceBundle {

    @RBEntry("The chunk size must be an integer greater than 0.")
    public static final String CHUNKSIZE_PARAM_INVALID = "CHUNKSIZE_PARAM_INVALID";

    @RBEntry("The chunk size property value must be an integer greater than 0.")
    public static final String CHUNKSIZE_PROPERTY_VALUE_INVALID = "CHUNKSIZE_PROPERTY_VALUE_INVALID";

    @RBEntry("The system configuration is not valid. Contact your administrator.")
    public static final String SYSTEM_CONFIGURATION_ERROR = "SYSTEM_CONFIGURATION_ERROR";

    @RBEntry("No report appender is configured for the logger \"{0}\".")
    public static final String NO_UPDATE_SLS_REPORT_APPENDER_CONFIGURED = "NO_UPDATE_SLS_REPORT_APPENDER_CONFIGURED";

    @RBEntry("The report appender of the logger \"{0}\" has no valid file path.")
    public static final String INVALID_FILE_PATH_FOR_REPORT_APPENDER = "INVALID_FILE_PATH_FOR_REPORT_APPENDER";

    @RBEntry("No file name is set for the report appender.")
    public static final String NO_FILENAME_SET_FOR_REPORT_APPENDER = "NO_FILENAME_SET_FOR_REPORT_APPENDER";

    @RBEntry("The report appender could not create its file.")
    public static final String REPORT_APPENDER_FAILED_TO_CREATE_FILE = "REPORT_APPENDER_FAILED_TO_CREATE_FILE";

    @RBEntry("The report appender could not roll over the file \"{0}\".")
    public static final String REPORT_APPENDER_FAILED_TO_ROLL_FILE = "REPORT_APPENDER_FAILED_TO_ROLL_FILE";

    @RBEntry("The report appender could not rename the file \"{0}\".")
    public static final String REPORT_APPENDER_FAILED_TO_RENAME_FILE = "REPORT_APPENDER_FAILED_TO_RENAME_FILE";

    @RBEntry("The report appender could not create a unique file name from \"{0}\": \"{1}\" already exists.")
    public static final String CANNOT_CREATE_UNIQUE_FILENAME_FOR_REPORT_APPENDER = "CANNOT_CREATE_UNIQUE_FILENAME_FOR_REPORT_APPENDER";

    @RBEntry("\"{1}\" is not a valid value of the security label \"{0}\".")
    public static final String TARGET_SL_INVALID = "TARGET_SL_INVALID";

    @RBEntry("The input file \"{0}\" was not found.")
    public static final String INPUT_FILE_NOT_FOUND = "INPUT_FILE_NOT_FOUND";

    @RBEntry("The input file cannot be processed: {0}")
    public static final String INPUT_FILE_CANNOT_BE_PROCESSED = "INPUT_FILE_CANNOT_BE_PROCESSED";

    @RBEntry("The input file has no Object Identifier column.")
    public static final String NO_OID_COLUMN_IN_INPUT_FILE = "NO_OID_COLUMN_IN_INPUT_FILE";

    @RBEntry("The input file has no column of a configured security label.")
    public static final String NO_SL_COLUMNS_IN_INPUT_FILE = "NO_SL_COLUMNS_IN_INPUT_FILE";

    @RBEntry("The input file has duplicate columns.")
    public static final String DUPLICATE_COLUMNS_IN_INPUT_FILE = "DUPLICATE_COLUMNS_IN_INPUT_FILE";
}
