package wt.epm.familytable;

import wt.epm.EPMAuthoringAppType;
import wt.util.WTException;

public class EPMSepFamilyTableMaster extends EPMFamilyTableMaster {
   static final long serialVersionUID = 1;
   static final String CLASSNAME = EPMSepFamilyTableMaster.class.getName();

   public static EPMSepFamilyTableMaster newEPMSepFamilyTableMaster() throws WTException {
      EPMSepFamilyTableMaster master = new EPMSepFamilyTableMaster();
      master.initialize();
      return master;
   }

   public static EPMSepFamilyTableMaster newEPMSepFamilyTableMaster(String name, EPMAuthoringAppType authoringApplication) throws WTException {
      EPMSepFamilyTableMaster master = new EPMSepFamilyTableMaster();
      master.initialize(name, authoringApplication);
      return master;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }
}
