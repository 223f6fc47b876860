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
}
