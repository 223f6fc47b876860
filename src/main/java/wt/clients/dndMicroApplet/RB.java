package wt.clients.dndMicroApplet;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.dndMicroApplet.RB")
public final class RB extends WTListResourceBundle {

   @RBEntry("Link")
   public static final String PRIVATE_CONSTANT_0 = "0";

   @RBEntry("Download")
   public static final String PRIVATE_CONSTANT_1 = "1";

   @RBEntry("{3}: {0,number,#.#} of {1,number,#.#} KB ({2,number,#}%), {4} min {5} s left")
   public static final String PRIVATE_CONSTANT_2 = "2";

   @RBEntry("{3}: {0,number,#.#} KB")
   public static final String PRIVATE_CONSTANT_3 = "3";

   @RBEntry("{0} downloaded")
   public static final String PRIVATE_CONSTANT_4 = "4";

   @RBEntry("Download of {0} failed")
   public static final String PRIVATE_CONSTANT_5 = "5";
}
