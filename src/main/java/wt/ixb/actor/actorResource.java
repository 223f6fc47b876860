package wt.ixb.actor;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.actor.actorResource")
public final class actorResource extends WTListResourceBundle {
   @RBEntry("The object \"{0}\" cannot be found.")
   public static final String OBJECT_NOT_FOUND = "OBJECT_NOT_FOUND";

   @RBEntry("The object \"{0}\" is already checked out.")
   public static final String OBJECT_IS_CHECKED_OUT = "OBJECT_IS_CHECKED_OUT";

   @RBEntry("The object \"{0}\" is neither new nor checked out to workspace \"{1}\".")
   public static final String OBJECT_NOT_NEW_OR_CHECKED_OUT = "OBJECT_NOT_NEW_OR_CHECKED_OUT";

   @RBEntry("No existing version \"{1}\" of \"{0}\" was found for the view version import (level {2}).")
   public static final String EXISTING_VERSION_NOT_FOUND_FOR_VIEW_VERSION_IMPORT = "EXISTING_VERSION_NOT_FOUND_FOR_VIEW_VERSION_IMPORT";

   @RBEntry("The assembly and CAD module types are not configured correctly.")
   public static final String TYPE_CONFIGURED_INCORRECTLY = "TYPE_CONFIGURED_INCORRECTLY";

   @RBEntry("The type of the imported object is not valid.")
   public static final String INVALID_TYPE = "INVALID_TYPE";

   @RBEntry("The import context data is not valid.")
   public static final String CONTEXT_DATA_IS_INVALID = "CONTEXT_DATA_IS_INVALID";

   @RBEntry("No workspace was given for the import.")
   public static final String WORKSPACE_NOT_PROVIDED = "WORKSPACE_NOT_PROVIDED";

   @RBEntry("The workspace does not belong to user \"{0}\".")
   public static final String WORKSPACE_NOT_BELONG_TO_USER = "WORKSPACE_NOT_BELONG_TO_USER";

   @RBEntry("No actor exists for action \"{0}\" and object type \"{1}\".")
   public static final String ACTOR_NOT_FOUND = "ACTOR_NOT_FOUND";

   @RBEntry("Pick existing object")
   public static final String PickExistingObject = "PickExistingObject";

   @RBEntry("Check out")
   public static final String CheckOut = "CheckOut";
}
