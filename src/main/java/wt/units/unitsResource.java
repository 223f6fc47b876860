package wt.units;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.units.unitsResource")
public final class unitsResource extends WTListResourceBundle {
   @RBEntry("Unknown unit \"{0}\" in \"{1}\".")
   public static final String UNKNOWN_UNIT = "0";

   @RBEntry("The units \"{0}\" and \"{1}\" measure different quantities.")
   public static final String INCOMPATIBLE_UNITS = "1";
}
