package wt.change2;

import wt.fc.IdentificationObject;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTChangeActivity2Master extends _WTChangeActivity2Master {

	static final long serialVersionUID = 1;

	public static WTChangeActivity2Master newWTChangeActivity2Master() throws WTException {
		WTChangeActivity2Master instance = new WTChangeActivity2Master();
		instance.initialize();
		return instance;
	}

	public IdentificationObject getIdentificationObject() throws WTException {
		return WTChangeActivity2MasterIdentity.newWTChangeActivity2MasterIdentity(this);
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
