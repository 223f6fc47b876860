package wt.iba.value.litevalue;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.iba.value.litevalue.litevalueResource")
public final class litevalueResource extends WTListResourceBundle {

    @RBEntry("\"{0}\" can't be compared with this value.")
    public static final String NOT_COMPARABLE = "lv8";

    @RBEntry("A value without content can't be compared.")
    public static final String NULL_VALUE_COMPARE = "lv10";
}
