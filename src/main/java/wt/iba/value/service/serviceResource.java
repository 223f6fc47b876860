package wt.iba.value.service;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.iba.value.service.serviceResource")
public final class serviceResource extends WTListResourceBundle {

    @RBEntry("An attribute value can belong to one object only.")
    public static final String VALUE_OF_OTHER_HOLDER = "0";

    @RBEntry("The attribute values do not satisfy the attribute constraints.")
    public static final String CONTAINER_INVALID = "3";

    @RBEntry("The referenced object is not of the class that the reference attribute names.")
    public static final String WRONG_REFERENCED_CLASS = "4";
}
