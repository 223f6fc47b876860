package wt.admin;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public class AdminDomainRef extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public static AdminDomainRef newAdminDomainRef(AdministrativeDomain domain) throws WTException {
        AdminDomainRef ref = new AdminDomainRef();
        ref.setObject(domain);
        return ref;
    }

    public static AdminDomainRef newAdminDomainRef(ObjectIdentifier oid) throws WTException {
        AdminDomainRef ref = new AdminDomainRef();
        ref.setKey(oid);
        return ref;
    }

    public static AdminDomainRef newAdminDomainRef(AdminDomainRef other) throws WTException {
        return newAdminDomainRef(other.getKey());
    }

    public String getName() {
        AdministrativeDomain domain = (AdministrativeDomain) getObject();
        return domain == null ? null : domain.getName();
    }
}
