package wt.access;

import wt.admin.AdminDomainRef;
import wt.util.WTPropertyVetoException;

public interface PolicyAccessControlled extends AccessControlled {

    public AdminDomainRef getDomainRef();

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException;
}
