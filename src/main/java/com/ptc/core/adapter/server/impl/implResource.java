package com.ptc.core.adapter.server.impl;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("com.ptc.core.adapter.server.impl.implResource")
public final class implResource extends WTListResourceBundle {

    @RBEntry("\"{0}\" is not a user or group.")
    public static final String NOT_A_PRINCIPAL = "4";

    @RBEntry("{0} is not an administrator and cannot purge the whole principal cache.")
    public static final String NOT_ADMINISTRATOR = "29";
}
