package wt.ixb.objectset.handlers.navigator;

import wt.fc.Persistable;
import wt.folder.Folder;
import wt.util.WTException;

public class FolderNavigator extends GeneralNavigator {

  public boolean canBeUsedAsTopLevelObject(Persistable ob) throws WTException {
    return ob instanceof Folder && super.canBeUsedAsTopLevelObject(ob);
  }
}
