package wt.dataops.replication;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.dataops.replication.replicationResource")
public final class replicationResource extends WTListResourceBundle {

   @RBEntry("Object Type")
   public static final String OBJECT_TYPE = "1";

   @RBEntry("Context")
   public static final String CONTEXT = "2";

   @RBEntry("Life Cycle State")
   public static final String LIFE_CYCLE_STATE = "3";

   @RBEntry("Duplicate replication rule: ")
   public static final String DUPLICATE_RULE = "5";

   @RBEntry("Removal of replicated content that the site can no longer access")
   public static final String REMOVE_INACCESSIBLE_CONTENT = "9";
}
