/*
 * Supplies the calendar messages for this locale: each public constant holds the string key under
 * which its annotated message text is registered, so callers look messages up by these constants
 * rather than by raw key values.
 */
package wt.calendar;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Names the base bundle whose keys this locale class fills in; the keys here must match that
 * bundle's keys for lookups to resolve.
 */
@RBUUID("wt.calendar.calendarResource")
public final class calendarResource_zh_CN extends WTListResourceBundle {

    @RBEntry("\u65e5\u5386")
    public static final String CALENDAR = "1";

    @RBEntry("\u9519\u8bef! \u4e0d\u5141\u8bb8\u5faa\u73af\u6388\u6743\u3002")
    public static final String CYCLIC = "2";

    /**
     * The {0} placeholder is replaced by the first argument passed when the message is formatted.
     */
    @RBEntry("{0} \u7684\u59d4\u6d3e\u901a\u77e5")
    public static final String DELEGATION_NOTIFICATION_SUBJECT = "3";

    @RBEntry("\u9519\u8bef! \u4e0d\u5141\u8bb8\u59d4\u6d3e\u5230\u975e\u5de5\u4f5c\u65e5\u3002")
    public static final String DELEGATION_TO_NON_WORKING_DAY = "4";

    @RBEntry("\u59d4\u6d3e\u901a\u77e5")
    public static final String DELEGATION_NOTIFICATION = "5";

    /**
     * The embedded \n splits this message over two lines when it is shown.
     */
    @RBEntry("\u6ce8\u610f: \u65e5\u5386\u7684 LocalCAP \u63a5\u6536\u5230\u8d85\u51fa\u8303\u56f4\u7684 start_date / end_date\u3002\n \u8981\u66f4\u6b63\u6b64\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u5e76\u4fee\u6539\u6d41\u7a0b\u3001\u9879\u76ee\u3001\u8ba1\u5212\u7b49\u7684\u5f00\u59cb\u65e5\u671f\u3001\u7ed3\u675f\u65e5\u671f\u548c\u6700\u540e\u671f\u9650\u3002")
    public static final String DELTA_ERROR = "7";

    @RBEntry("\u6ce8\u610f: \u4e0d\u80fd\u5bf9\u8fc7\u53bb\u7684\u65e5\u671f\u91cd\u7f6e\u65e5\u5386\u8bbe\u7f6e\u3002")
    public static final String RESET_OLD_DATE_EXCEPTION = "8";

    @RBEntry("\u6ce8\u610f: \u4e0d\u80fd\u5bf9\u8fc7\u53bb\u7684\u65e5\u671f\u4fee\u6539\u59d4\u6d3e\u8bbe\u7f6e\u3002")
    public static final String DELEGATE_OLD_DATE_EXCEPTION = "9";

}
