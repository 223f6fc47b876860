package wt.change2;

import wt.fc.IdentificationObject;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTChangeIssueMaster extends _WTChangeIssueMaster {

	static final long serialVersionUID = 1;

	public static WTChangeIssueMaster newWTChangeIssueMaster() throws WTException {
		WTChangeIssueMaster instance = new WTChangeIssueMaster();
		instance.initialize();
		return instance;
	}

	public IdentificationObject getIdentificationObject() throws WTException {
		return WTChangeIssueMasterIdentity.newWTChangeIssueMasterIdentity(this);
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
