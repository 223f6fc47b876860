package wt.epm.familytable;

import java.beans.PropertyChangeEvent;

import wt.epm.EPMAuthoringAppType;
import wt.fc.IdentificationObject;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class EPMFamilyTableMaster extends _EPMFamilyTableMaster {
   static final long serialVersionUID = 1;

   protected void initialize(String name, EPMAuthoringAppType authoringApplication) throws WTException {
      super.initialize();
      try {
         setName(name);
         setAuthoringApplication(authoringApplication);
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   public IdentificationObject getIdentificationObject() throws WTException {
      return EPMFamilyTableMasterIdentity.newEPMFamilyTableMasterIdentity(this);
   }

   public WTOrganization getOrganization() {
      WTPrincipalReference ref = getOrganizationReference();
      return ref == null ? null : (WTOrganization) ref.getObject();
   }

   public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
      try {
         setOrganizationReference(organization == null ? null : WTPrincipalReference.newWTPrincipalReference(organization));
      } catch (WTException e) {
         throw new WTPropertyVetoException(e, e.getLocalizedMessage(), new PropertyChangeEvent(this, "organization", getOrganization(), organization));
      }
   }

   public String getIdentity() {
      return getName();
   }
}
