package com.infoengine.util;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("com.infoengine.util.IEResource")
public final class IEResource extends WTListResourceBundle {

    @RBEntry("Element {0} of the group \"{1}\" has no object reference.")
    public static final String NO_ELEMENT_REFERENCE = "193";
}
