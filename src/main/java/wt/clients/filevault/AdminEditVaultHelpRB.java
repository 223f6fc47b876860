package wt.clients.filevault;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.filevault.AdminEditVaultHelpRB")
public final class AdminEditVaultHelpRB extends WTListResourceBundle {

   @RBEntry("AdminEditVault")
   public static final String PRIVATE_CONSTANT_0 = "Help/filevault/AdminEditVault";
}
