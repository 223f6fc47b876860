package wt.clients.gui;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.gui.GuiRB")
public final class GuiRB extends WTListResourceBundle {

   @RBEntry("OK")
   public static final String PRIVATE_CONSTANT_0 = "okButtonLbl";

   @RBEntry("Cancel")
   public static final String PRIVATE_CONSTANT_1 = "cancelButtonLbl";

   @RBEntry("Notice")
   public static final String PRIVATE_CONSTANT_2 = "noticeTitle";

   @RBEntry("Browse Folders")
   public static final String PRIVATE_CONSTANT_3 = "folderBrowserTitle";

   @RBEntry("Rename {0}")
   public static final String PRIVATE_CONSTANT_4 = "renameTitle";

   @RBEntry("A name is required.")
   public static final String PRIVATE_CONSTANT_5 = "nameRequired";

   @RBEntry("Context:")
   public static final String PRIVATE_CONSTANT_6 = "nameLbl";

   @RBEntry("Move {0}")
   public static final String PRIVATE_CONSTANT_7 = "moveTitle";
}
