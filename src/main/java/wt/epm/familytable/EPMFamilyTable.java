package wt.epm.familytable;

import wt.fc.ObjectReference;

public interface EPMFamilyTable extends wt.epm.EPMObject, wt.inf.container.WTContained, wt.folder.IteratedFoldered, wt.vc.wip.Workable, wt.content.ContentHolder {

   public EPMFamilyTableMaster getFamilyTableMaster();

   public ObjectReference getFamilyTableMasterReference();

   public String getName();
}
