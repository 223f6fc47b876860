package wt.epm.util;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.epm.util.EPMNonoverridableConflictsRB")
public final class EPMNonoverridableConflictsRB extends WTListResourceBundle {

   @RBEntry("The operation cannot be completed because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_0 = "0";

   @RBEntry("The objects cannot be added to the workspace because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_1 = "10";

   @RBEntry("The objects cannot be checked out because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_2 = "20";

   @RBEntry("The objects cannot be checked in because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_3 = "30";

   @RBEntry("\"{0}\" cannot be checked in because it depends on \"{1}\", which cannot be checked in with it.")
   public static final String PRIVATE_CONSTANT_4 = "31";

   @RBEntry("\"{0}\" cannot be terminated because it is checked out from the project and not to the project itself.")
   public static final String PRIVATE_CONSTANT_5 = "33";

   @RBEntry("The check out of the objects cannot be undone because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_6 = "40";

   @RBEntry("The objects cannot be uploaded because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_7 = "50";

   @RBEntry("You do not have permission to create objects in folder \"{0}\".")
   public static final String PRIVATE_CONSTANT_8 = "64";

   @RBEntry("The project operation cannot be completed because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_9 = "70";

   @RBEntry("\"{0}\" is a placeholder and cannot be checked in.")
   public static final String PRIVATE_CONSTANT_10 = "85";

   @RBEntry("The objects cannot be deleted because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_11 = "90";

   @RBEntry("The objects are not valid because of the following conflicts.")
   public static final String PRIVATE_CONSTANT_12 = "95";

   @RBEntry("\"{0}\" is a working copy and cannot be added to the workspace.")
   public static final String PRIVATE_CONSTANT_13 = "110";

   @RBEntry("More than one version of family table \"{0}\" would be in the workspace.")
   public static final String PRIVATE_CONSTANT_14 = "120";

   @RBEntry("The check out cannot be undone because more than one version of family table \"{0}\" would be in the workspace.")
   public static final String PRIVATE_CONSTANT_15 = "130";

   @RBEntry("More than one version of family table \"{0}\" is in workspace \"{1}\".")
   public static final String PRIVATE_CONSTANT_16 = "140";

   @RBEntry("\"{0}\" depends on the placeholder \"{1}\", which must be resolved first.")
   public static final String PRIVATE_CONSTANT_17 = "194";

   @RBEntry("\"{0}\" depends on the placeholder \"{1}\", which is optional and is not resolved.")
   public static final String PRIVATE_CONSTANT_18 = "195";

   @RBEntry("The object is checked out by {0} to workspace \"{1}\".")
   public static final String PRIVATE_CONSTANT_19 = "211";

   @RBEntry("The object is already checked out to workspace \"{0}\".")
   public static final String PRIVATE_CONSTANT_20 = "212";

   @RBEntry("\"{0}\" is checked out to a workspace.")
   public static final String PRIVATE_CONSTANT_21 = "300";

   @RBEntry("You do not have permission to check in this object.")
   public static final String PRIVATE_CONSTANT_22 = "320";

   @RBEntry("\"{0}\" belongs to a family table whose other members remain checked out.")
   public static final String PRIVATE_CONSTANT_23 = "400";

   @RBEntry("The check out of \"{0}\" cannot be undone because workspace \"{1}\" holds another version of it.")
   public static final String PRIVATE_CONSTANT_24 = "410";

   @RBEntry("Family table \"{0}\" is referenced by a member that is not being deleted: \"{1}\".")
   public static final String PRIVATE_CONSTANT_25 = "901";

   @RBEntry("\"{0}\" cannot be deleted because its family table is used by another version.")
   public static final String PRIVATE_CONSTANT_26 = "902";

   @RBEntry("Family table \"{0}\" is referenced by members that are not being deleted: {1}.")
   public static final String PRIVATE_CONSTANT_27 = "903";

   @RBEntry("\"{0}\" cannot be deleted because family table \"{1}\" still refers to it.")
   public static final String PRIVATE_CONSTANT_28 = "904";

   @RBEntry("\"{0}\" cannot be deleted because family tables {1} still refer to it.")
   public static final String PRIVATE_CONSTANT_29 = "905";

   @RBEntry("The family table members {0} were authored with a version not compatible with the top generic \"{1}\".")
   public static final String PRIVATE_CONSTANT_30 = "951";

   @RBEntry("Add the latest compatible version of the family table to the workspace.")
   public static final String PRIVATE_CONSTANT_31 = "1010";

   @RBEntry("Version {0} in workspace \"{1}\" will be replaced by {2}.")
   public static final String PRIVATE_CONSTANT_32 = "1020";

   @RBEntry("Merge into the family table that is not compatible with the workspace.")
   public static final String PRIVATE_CONSTANT_33 = "1030";

   @RBEntry("Find the model for the drawing being checked in.")
   public static final String PRIVATE_CONSTANT_34 = "1040";

   @RBEntry("\"{0}\" will not be added to the workspace because family table \"{1}\" is not compatible.")
   public static final String PRIVATE_CONSTANT_35 = "1050";

   @RBEntry("Discard the changes to the part associated with the restored frame.")
   public static final String PRIVATE_CONSTANT_36 = "1060";
}
