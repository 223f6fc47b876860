package wt.doc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.doc.CreateRB")
public final class CreateRB extends WTListResourceBundle {

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_0 = "2";

   @RBEntry("Cancel stops after the document being created.")
   public static final String PRIVATE_CONSTANT_1 = "21";

   @RBEntry("{0} of {1} bytes of {2}")
   public static final String PRIVATE_CONSTANT_2 = "22";

   @RBEntry("File {0} of {1}")
   public static final String PRIVATE_CONSTANT_3 = "23";
}
