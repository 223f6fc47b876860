package wt.epm.familytable;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(
      foreignKeyRole = @ForeignKeyRole(name = "master", type = EPMSepFamilyTableMaster.class, cascade = false,
            constraints = @PropertyConstraints(required = true)),
      myRole = @MyRole(name = "iteration", cascade = false)))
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
