package wt.ixb.objectset;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.objectset.objectsetResource")
public final class objectsetResource extends WTListResourceBundle {
   @RBEntry("Part")
   public static final String PART_NAVIGATOR = "0";

   @RBEntry("Part {0}")
   public static final String PART_NAVIGATOR_DESCRIPTION = "1";

   @RBEntry("Find a part")
   public static final String PART_SEARCH = "2";

   @RBEntry("{0} - {1}")
   public static final String PART_IMAGE = "3";

   @RBEntry("Number")
   public static final String NUMBER = "4";

   @RBEntry("Name")
   public static final String NAME = "5";

   @RBEntry("Product Structure")
   public static final String PRODUCT_STRUCTURE_NAVIGATOR = "6";

   @RBEntry("Product structure of part {0}")
   public static final String PRODUCT_STRUCTURE_NAVIGATOR_DESCRIPTION = "7";

   @RBEntry("Date Modified")
   public static final String FILTER_BY_TIME = "8";

   @RBEntry("Modified from {0} to {1}")
   public static final String FILTER_BY_TIME_DESCRIPTION = "9";
}
