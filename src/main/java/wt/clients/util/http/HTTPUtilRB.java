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
}
