package wt.org;

public interface OrganizationOwnedVersion extends OrganizationOwned {
}
