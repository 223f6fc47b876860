package wt.org;

import wt.util.WTPropertyVetoException;

public interface OrganizationOwnedIdentificationObjectNamespace {

    public WTPrincipalReference getOrganizationReference();

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException;
}
