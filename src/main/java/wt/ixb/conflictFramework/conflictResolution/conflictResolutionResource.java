package wt.ixb.conflictFramework.conflictResolution;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.conflictFramework.conflictResolution.conflictResolutionResource")
public final class conflictResolutionResource extends WTListResourceBundle {
   @RBEntry("No conflict resolver is available for the resolution \"{0}\".")
   public static final String NO_RESOLVER = "0";
}
