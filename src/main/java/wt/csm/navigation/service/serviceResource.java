package wt.csm.navigation.service;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.csm.navigation.service.serviceResource")
public final class serviceResource extends WTListResourceBundle {

    @RBEntry("The classification structure \"{0}\" was changed by someone else since it was read; read it again and retry.")
    public static final String STALE_STRUCTURE = "0";

    @RBEntry("A classification node named \"{0}\" already exists at this level.")
    public static final String NAME_TAKEN = "1";

    @RBEntry("A classification node can't be placed under itself or under one of its descendants.")
    public static final String INVALID_LINEAGE = "2";

    @RBEntry("The classification node \"{0}\" was changed by someone else since it was read; read it again and retry.")
    public static final String STALE_NODE = "3";

    @RBEntry("The classification node \"{0}\" is in use and can't be deleted.{1}")
    public static final String NODE_IN_USE = "13";

    @RBEntry("The reference attribute \"{0}\" is already used by another classification structure.")
    public static final String REFERENCE_DEFINITION_TAKEN = "14";

    @RBEntry("A classification structure for class \"{0}\" already exists.")
    public static final String CLASS_TAKEN = "15";

    @RBEntry("The name of a classification node must not be empty.")
    public static final String EMPTY_NAME = "16";

    @RBEntry("The classification structure \"{0}\" is in use and can't be deleted.{1}")
    public static final String STRUCTURE_IN_USE = "18";
}
