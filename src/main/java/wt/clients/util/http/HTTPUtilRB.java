package wt.clients.util.http;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.util.http.HTTPUtilRB")
public final class HTTPUtilRB extends WTListResourceBundle {

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_0 = "okButton";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_1 = "cancelButton";

   @RBEntry("Open the file")
   public static final String PRIVATE_CONSTANT_2 = "openFileRadioButton";

   @RBEntry("Save the file to disk")
   public static final String PRIVATE_CONSTANT_3 = "saveFileRadioButton";

   @RBEntry("Choose File Operation")
   public static final String PRIVATE_CONSTANT_4 = "chooseFileOperationTitle";

   @RBEntry("What would you like to do with the file \"{0}\"?")
   public static final String PRIVATE_CONSTANT_5 = "chooseFileOperationMessage";

   @RBEntry("The file \"{0}\" has not changed since it was uploaded; it was not uploaded again.")
   public static final String PRIVATE_CONSTANT_6 = "36";

   @RBEntry("Browse...")
   public static final String PRIVATE_CONSTANT_7 = "chooseFileOrURLButton";

   @RBEntry("Get")
   public static final String PRIVATE_CONSTANT_8 = "getButton";

   @RBEntry("Debug")
   public static final String PRIVATE_CONSTANT_9 = "debugCheckbox";
}
