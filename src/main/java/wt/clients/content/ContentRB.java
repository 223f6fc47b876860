package wt.clients.content;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.content.ContentRB")
public final class ContentRB extends WTListResourceBundle {

   @RBEntry("The file \"{0}\" has changed but was not uploaded.")
   public static final String PRIVATE_CONSTANT_0 = "fileChangedNoUpload";

   @RBEntry("The file \"{0}\" has changed. Upload it?")
   public static final String PRIVATE_CONSTANT_1 = "fileChangedPrompt";

   @RBEntry("The file \"{0}\" was not found. The operation was cancelled.")
   public static final String PRIVATE_CONSTANT_2 = "fileNotFoundCancel";

   @RBEntry("The file \"{0}\" was not found. No content was uploaded.")
   public static final String PRIVATE_CONSTANT_3 = "fileNotFoundNoUpload";

   @RBEntry("The file \"{0}\" was not found. Continue without uploading it?")
   public static final String PRIVATE_CONSTANT_4 = "fileNotFoundPrompt";

   @RBEntry("The file \"{0}\" was not found, but the workspace holds a file of that name. Use it?")
   public static final String PRIVATE_CONSTANT_5 = "fileNotFoundWorkspacePrompt";

   @RBEntry("The file \"{0}\" has not changed. The operation was cancelled.")
   public static final String PRIVATE_CONSTANT_6 = "fileUnchangedCancel";

   @RBEntry("The file \"{0}\" has not changed. Continue without uploading it?")
   public static final String PRIVATE_CONSTANT_7 = "fileUnchangedPrompt";
}
