package wt.dataops.replication;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.dataops.replication.replicationResource")
public final class replicationResource extends WTListResourceBundle {

   @RBEntry("Removal of replicated content that the site can no longer access")
   public static final String REMOVE_INACCESSIBLE_CONTENT = "9";
}
