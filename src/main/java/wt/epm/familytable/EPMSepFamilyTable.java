package wt.epm.familytable;

import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMSepFamilyTable extends _EPMSepFamilyTable {
   static final long serialVersionUID = 1;

   public static EPMSepFamilyTable newEPMSepFamilyTable(EPMFamilyTableMaster master, Folder folder) throws WTException {
      EPMSepFamilyTable familyTable = new EPMSepFamilyTable();
      familyTable.initialize(master, folder);
      return familyTable;
   }

   protected void initialize(EPMFamilyTableMaster master, Folder folder) throws WTException {
      super.initialize();
      try {
         setMaster(master);
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
      if (folder != null) {
         FolderHelper.assignLocation(this, folder);
      }
   }
}
