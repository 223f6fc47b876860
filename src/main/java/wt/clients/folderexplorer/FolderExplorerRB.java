package wt.clients.folderexplorer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.folderexplorer.FolderExplorerRB")
public final class FolderExplorerRB extends WTListResourceBundle {

   @RBEntry("Windchill Explorer")
   public static final String TITLE = "title";

   @RBEntry("Name")
   public static final String NAME = "name";

   @RBEntry("Type")
   public static final String TYPE = "type";
}
