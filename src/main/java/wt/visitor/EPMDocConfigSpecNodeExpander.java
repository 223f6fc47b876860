/*
 * Expands an EPM document into parallel parent and child lists by walking its uses links and then
 * its references links under the expander's config spec. Each returned object passes through
 * checkForOriginal. When a workspace was given, that method swaps a working copy for its original
 * if the copy's folder differs from the workspace folder.
 */
package wt.visitor;

import java.util.Vector;

import wt.epm.EPMDocument;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EPMDocConfigSpecNodeExpander extends ConfigSpecNodeExpander {
    private static final String RESOURCE = "wt.visitor.visitorResource";
    private static final String CLASSNAME = EPMDocConfigSpecNodeExpander.class.getName();
    private EPMWorkspace currentWorkspace = null;

  public EPMDocConfigSpecNodeExpander(wt.vc.config.ConfigSpec configspecIn) throws wt.util.WTPropertyVetoException {
    super(configspecIn);
  }

  public void expandNode(Persistable obj,
                         Vector parents,
                         Vector children) throws WTException {
    // Both vectors are cleared first, so a non-EPMDocument input returns them empty rather than
    // holding a previous call's results.
    parents.setSize(0);
    children.setSize(0);
    if (obj instanceof EPMDocument) {
      EPMDocument doc = (EPMDocument)checkForOriginal((EPMDocument) obj);
      QueryResult qr =
        EPMStructureHelper.service.navigateUsesToIteration(doc, null, false,
                                                 getConfigSpec());
      while (qr.hasMoreElements()){
        // Index 0 of each array is the parent and the remaining entries are its children.
        Persistable[] u = (Persistable[])qr.nextElement();
        // The parent is added once per child so the two vectors stay aligned; an array of length 3
        // adds two pairs.
        for (int i=1; i<u.length; i++) {
          parents.addElement(u[0]);
          children.addElement(checkForOriginal(u[i]));
        }
      }
      // References are appended after the uses pairs in the same vectors.
      qr = EPMStructureHelper.service.navigateReferencesToIteration(doc, null, false,
                                                          getConfigSpec());
      while (qr.hasMoreElements()){
        Persistable[] u = (Persistable[])qr.nextElement();
        for (int i=1; i<u.length; i++) {
          parents.addElement(u[0]);
          children.addElement(checkForOriginal(u[i]));
        }
      }
    }
  }
  /**
   * Sets no config spec and leaves currentWorkspace null, so checkForOriginal never replaces
   * anything.
   */
  public EPMDocConfigSpecNodeExpander() { }

	public EPMDocConfigSpecNodeExpander(EPMWorkspace workspace,
                                            ConfigSpec configspecIn) throws wt.util.WTPropertyVetoException {
	    super(configspecIn);
	    this.currentWorkspace = workspace;
	}

    private Persistable checkForOriginal(Persistable persistable) throws WTException{
    	if (persistable instanceof Workable){
    		// if work-in-progress and workspace != null replace viewed object.
    		if (currentWorkspace != null){
    			if (WorkInProgressHelper.isWorkingCopy((Workable) persistable)){
    				Folder folderOfCheckout = FolderHelper.getFolder((Foldered) persistable);
    				String usersCheckoutFolderTree = folderOfCheckout.toString();
    				String workspaceFolderTree = currentWorkspace.getFolder().toString();
    				// Folders are compared by their toString text; only a working copy outside the
    				// workspace folder is replaced with its original.
    				if (! usersCheckoutFolderTree.equals(workspaceFolderTree)){
    					persistable = WorkInProgressHelper.service.originalCopyOf((Workable) persistable);
    				}
    			}
    		}
    	}
    	return persistable;
    }
}
