package wt.org;

public interface OrganizationOwnedMaster extends OrganizationOwned {
}
