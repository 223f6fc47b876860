package wt.clients.doc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.doc.DocRB")
public final class DocRB extends WTListResourceBundle {

   @RBEntry("Document \"{0}\" was created.")
   public static final String PRIVATE_CONSTANT_0 = "1";

   @RBEntry("Document \"{0}\" was updated.")
   public static final String PRIVATE_CONSTANT_1 = "3";

   @RBEntry("The attachments of \"{0}\" could not be saved: {1}")
   public static final String PRIVATE_CONSTANT_2 = "20";

   @RBEntry("The primary content of \"{0}\" could not be uploaded.")
   public static final String PRIVATE_CONSTANT_3 = "36";

   @RBEntry("The document could not be created. {0}")
   public static final String PRIVATE_CONSTANT_4 = "44";

   @RBEntry("The form is not complete. {0}")
   public static final String PRIVATE_CONSTANT_5 = "45";

   @RBEntry("The document could not be updated. {0}")
   public static final String PRIVATE_CONSTANT_6 = "46";

   @RBEntry("{0}")
   public static final String PRIVATE_CONSTANT_7 = "47";

   @RBEntry("The page named no document operation (create, update or checkin).")
   public static final String PRIVATE_CONSTANT_8 = "51";

   @RBEntry("The attachment \"{0}\" was not found and was not saved.")
   public static final String PRIVATE_CONSTANT_9 = "52";

   @RBEntry("The attachment \"{0}\" could not be uploaded.")
   public static final String PRIVATE_CONSTANT_10 = "53";

   @RBEntry("Document \"{0}\" was checked in.")
   public static final String PRIVATE_CONSTANT_11 = "checkinDocumentSuccess";
}
