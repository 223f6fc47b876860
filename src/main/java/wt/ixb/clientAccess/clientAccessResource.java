package wt.ixb.clientAccess;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.clientAccess.clientAccessResource")
public final class clientAccessResource extends WTListResourceBundle {
   @RBEntry("Either the format type or the format type object must be null.")
   public static final String EITHER_FORMAT_TYPE_OR_FORMAT_TYPE_OBJECT = "EITHER_FORMAT_TYPE_OR_FORMAT_TYPE_OBJECT";

   @RBEntry("Either generators/filters or collection must be NULL.")
   public static final String EITHER_NAVIGATION_OR_COLLECTION = "EITHER_NAVIGATION_OR_COLLECTION";

   @RBEntry("The client file name is required.")
   public static final String CLIENT_FILE_NAME_IS_REQUIRED = "CLIENT_FILE_NAME_IS_REQUIRED";

   @RBEntry("Cannot extract the file names from the jar file.")
   public static final String CANT_EXTRACT_FILE_NAMES = "CANT_EXTRACT_FILE_NAMES";
}
