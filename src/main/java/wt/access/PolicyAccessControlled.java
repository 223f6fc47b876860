package wt.access;

import wt.admin.AdminDomainRef;

public interface PolicyAccessControlled extends AccessControlled {

    public AdminDomainRef getDomainRef();
}
