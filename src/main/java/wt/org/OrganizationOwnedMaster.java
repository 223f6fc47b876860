package wt.org;

public interface OrganizationOwnedMaster extends OrganizationOwned {

    public default String getOrganizationUniqueIdentifier() {
        WTOrganization organization = getOrganization();
        return organization == null ? null : organization.getUniqueIdentifier();
    }
}
