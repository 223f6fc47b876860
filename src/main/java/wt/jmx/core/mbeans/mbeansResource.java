package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class mbeansResource extends ListResourceBundle {

    public static final String MBEAN_NOT_FOUND_MSG = "1";

    public static final String MBEAN_ALREADY_EXISTS_MSG = "2";

    public static final String BAD_EMAIL_ADDRESS_LIST_MSG = "4";

    public static final String MBEANS_NOT_FOUND_MSG = "17";

    public static final String MBEAN_LOADER_NOTIF_DESCR = "25";

    public static final String MBEAN_LOADER_LOAD_STARTED_NOTIF_MSG = "28";

    public static final String MBEAN_LOADER_LOAD_FINISHED_NOTIF_MSG = "29";

    public static final String MUST_SPECIFY_LOGGER_NAME = "8";

    public static final String NO_EMAIL_RECIPIENTS_SPECIFIED = "30";

    public static final String PROP_CHANGE_NOTIF_MSG = "49";

    public static final String PROP_CHANGE_NOTIF_DESCR = "50";

    public static final String NO_EMAILER_AVAILABLE = "35";

    public static final String NO_THREAD_INFO = "36";

    public static final String NO_DUMPER_AVAILABLE = "37";

    public static final String CLASS_DOES_NOT_EXTEND_MSG = "62";

    public static final String START_TIME_ITEM_DESCR = "66";

    public static final String END_TIME_ITEM_DESCR = "67";

    public static final String ELAPSED_TIME_ITEM_DESCR = "70";

    public static final String CHILD_DATA_TYPE_DESCR = "123";

    public static final String CHILD_NAME_ITEM_DESCR = "124";

    public static final String CHILD_CLASS_ITEM_DESCR = "125";

    public static final String CHILD_DATA_TABLE_TYPE_DESCR = "126";

    public static final String INVALID_MBEAN_OPER_ACCESS_LEVEL = "86";

    public static final String OPERATION_NOT_FOUND_MSG = "87";

    public static final String MUST_SPECIFY_EMAIL_SERVER = "148";

    public static final String INVALID_CALL_NUMBER = "75";

    public static final String FAILED_TO_SEND_LOCAL_MBEANS = "78";

    static final Object[][] contents = {
            {MBEAN_NOT_FOUND_MSG, "No MBean named ''{0}'' found"},
            {MBEAN_ALREADY_EXISTS_MSG, "''{0}'' already exists"},
            {BAD_EMAIL_ADDRESS_LIST_MSG, "Bad e-mail address list: ''{0}''"},
            {MBEANS_NOT_FOUND_MSG, "No MBeans found matching pattern ''{0}''"},
            {MBEAN_LOADER_NOTIF_DESCR, "MBean loader start, stop, load and save notifications"},
            {MBEAN_LOADER_LOAD_STARTED_NOTIF_MSG, "MBean loader started loading from {0}"},
            {MBEAN_LOADER_LOAD_FINISHED_NOTIF_MSG, "MBean loader finished loading from {0}"},
            {MUST_SPECIFY_LOGGER_NAME, "Must specify 'loggerName'"},
            {PROP_CHANGE_NOTIF_MSG, "Value of property ''{0}'' changed from ''{1}'' to ''{2}''"},
            {PROP_CHANGE_NOTIF_DESCR, "Property value change notification"},
            {NO_EMAIL_RECIPIENTS_SPECIFIED, "No e-mail recipients specified; e-mail cannot be sent."},
            {NO_EMAILER_AVAILABLE, "No emailer MBean available."},
            {NO_THREAD_INFO, "Could not obtain any thread information."},
            {NO_DUMPER_AVAILABLE, "No dumper MBean available."},
            {CLASS_DOES_NOT_EXTEND_MSG, "{0} does not extend or implement {1}."},
            {START_TIME_ITEM_DESCR, "Start time of measurement interval"},
            {END_TIME_ITEM_DESCR, "End time of measurement interval"},
            {ELAPSED_TIME_ITEM_DESCR, "Elapsed time of measurement interval (in seconds)"},
            {CHILD_DATA_TYPE_DESCR, "Child data"},
            {CHILD_NAME_ITEM_DESCR, "Child name"},
            {CHILD_CLASS_ITEM_DESCR, "Child class"},
            {CHILD_DATA_TABLE_TYPE_DESCR, "Child data table"},
            {INVALID_MBEAN_OPER_ACCESS_LEVEL, "Access denied! Invalid access level for requested MBean server operation."},
            {OPERATION_NOT_FOUND_MSG, "Could not find operation named {0}"},
            {MUST_SPECIFY_EMAIL_SERVER, "Must specify e-mail server; MailServer attribute of Emailer MBean is not specified"},
            {INVALID_CALL_NUMBER, "Invalid support call number: {0}"},
            {FAILED_TO_SEND_LOCAL_MBEANS, "Attempt to send local MBeans failed"},
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
