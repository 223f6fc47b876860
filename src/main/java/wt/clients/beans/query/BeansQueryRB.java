package wt.clients.beans.query;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.beans.query.BeansQueryRB")
public final class BeansQueryRB extends WTListResourceBundle {

    @RBEntry("Find")
    public static final String FIND_BUTTON_LABEL = "0";

    @RBEntry("Clear")
    public static final String CLEAR_BUTTON_LABEL = "2";

    @RBEntry("OK")
    public static final String OK_BUTTON_LABEL = "3";

    @RBEntry("Cancel")
    public static final String QUIT_BUTTON_LABEL = "4";

    @RBEntry(":")
    public static final String LABEL_SUFFIX = "13";

    @RBEntry("Searching...")
    public static final String SEARCHING_STATUS = "22";

    @RBEntry("The following error occurred while processing the search: {0}")
    public static final String PROCESSING_SEARCH_ERROR = "45";

    @RBEntry("Objects found: {0}")
    public static final String OBJECT_FOUND_PLURAL = "58";

    @RBEntry("WTSchema::setSchema(value) invalid format [{0}] at {1}\nThe string should look like C:wt.part.WTPart; G:Date and Time; A:timeStamp")
    public static final String INVALID_SCHEMA_TYPE = "39";

    @RBEntry("Search Criteria")
    public static final String SEARCH_CRITERIA = "61";

    @RBEntry("More Search Criteria")
    public static final String MORE_SEARCH_CRITERIA = "62";

    @RBEntry("Attribute")
    public static final String IBA_ATTRIBUTE_LABEL = "64";

    @RBEntry("Value")
    public static final String IBA_VALUE_LABEL = "65";
}
