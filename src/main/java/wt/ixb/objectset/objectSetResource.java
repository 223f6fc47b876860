package wt.ixb.objectset;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.ixb.objectset.objectSetResource")
public final class objectSetResource extends WTListResourceBundle {
   @RBEntry("The product structure is incomplete: no version of {0} matches the configuration specification.")
   public static final String INCOMPLETE_PRODUCT_STRUCTURE = "INCOMPLETE_PRODUCT_STRUCTURE";

   @RBEntry("The document {0} that describes {1} is checked out or in a personal cabinet.")
   public static final String DESCDOC_IN_PERSONAL_CAB_OR_WORKING_COPY = "descdoc_in_personal_cab_or_working_copy";

   @RBEntry("{0} describe links join {1} and {2}; one is expected.")
   public static final String WTPARTDESCRIBELINK_NOT_UNIQUE = "WTPARTDESCRIBELINK_NOT_UNIQUE";

   @RBEntry("{0} reference links join {1} and {2}; one is expected.")
   public static final String WTPARTREFERENCELINK_NOT_UNIQUE = "WTPARTREFERENCELINK_NOT_UNIQUE";
}
