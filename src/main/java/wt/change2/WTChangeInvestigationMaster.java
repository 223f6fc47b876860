package wt.change2;

import wt.fc.IdentificationObject;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTChangeInvestigationMaster extends _WTChangeInvestigationMaster {

	static final long serialVersionUID = 1;

	public static WTChangeInvestigationMaster newWTChangeInvestigationMaster() throws WTException {
		WTChangeInvestigationMaster instance = new WTChangeInvestigationMaster();
		instance.initialize();
		return instance;
	}

	public IdentificationObject getIdentificationObject() throws WTException {
		return WTChangeInvestigationMasterIdentity.newWTChangeInvestigationMasterIdentity(this);
	}

	public WTOrganization getOrganization() {
		WTPrincipalReference reference = getOrganizationReference();
		return reference == null ? null : (WTOrganization) reference.getObject();
	}

	public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
		try {
			setOrganizationReference(organization == null ? null : WTPrincipalReference.newWTPrincipalReference(organization));
		} catch (WTException wte) {
			throw new WTPropertyVetoException(wte, "Could not construct reference to organization",
					new java.beans.PropertyChangeEvent(this, "organization", getOrganization(), organization));
		}
	}
}
