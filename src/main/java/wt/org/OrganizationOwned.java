package wt.org;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface OrganizationOwned extends Persistable {

    public WTPrincipalReference getOrganizationReference();

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException;

    public WTOrganization getOrganization();

    public void setOrganization(WTOrganization organization) throws WTPropertyVetoException;

    public default String getOrganizationName() {
        WTPrincipalReference reference = getOrganizationReference();
        return (reference == null) ? null : reference.getName();
    }
}
