package wt.epm.download;

import wt.epm.workspaces.EPMWorkspace;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class EPMDownloadHelper {

   /** A download of the EPM documents of the collection, read for the workspace. */
   public static EPMDownload createEPMDownload(EPMWorkspace workspace, WTCollection objects) throws WTException {
      return new EPMDownload(workspace, objects);
   }
}
