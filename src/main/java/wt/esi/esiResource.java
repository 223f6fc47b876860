package wt.esi;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.esi.esiResource")
public final class esiResource extends WTListResourceBundle {

   @RBEntry("The value of \"{0}\" cannot be null.")
   public static final String NULL_ARGUMENT = "NULL_ARGUMENT";

   @RBEntry("The ERP material of the part could not be created.")
   public static final String ERP_MATERIAL_NOT_CREATED = "50";
}
