package wt.epm.familytable;

import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMFamilyTableMasterIdentity extends _EPMFamilyTableMasterIdentity {
  static final long serialVersionUID = 1;

  public static EPMFamilyTableMasterIdentity newEPMFamilyTableMasterIdentity(EPMFamilyTableMaster master) throws WTException {
    EPMFamilyTableMasterIdentity identity = new EPMFamilyTableMasterIdentity();
    identity.initialize(master);
    try {
      identity.name = master.getName();
      identity.organizationReference = master.getOrganizationReference();
      identity.containerReference = master.getContainerReference();
      identity.setContainedIdentified(master);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return identity;
  }

  public String getIdentity() {
    return getName();
  }

  protected void setToObject(Identified obj) throws WTException {
    EPMFamilyTableMaster master = (EPMFamilyTableMaster) obj;
    try {
      master.setName(getName());
      if (getOrganizationReference() != null) {
        master.setOrganizationReference(getOrganizationReference());
      }
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
  }
}
