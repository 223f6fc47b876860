package wt.admin;

import wt.fc.PersistenceHelper;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DomainAdministeredHelper {

    public static SearchCondition getSearchCondition(AdministrativeDomain domain) {
        return new SearchCondition(DomainAdministered.class, DomainAdministered.DOMAIN_REF + ".key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(domain).getId()));
    }

    public static AdminDomainRef getAdminDomainRef(DomainAdministered obj) {
        return obj.getDomainRef();
    }

    public static AdministrativeDomain getAdminDomain(DomainAdministered obj) throws WTException {
        AdminDomainRef domainRef = obj.getDomainRef();
        return domainRef == null ? null : (AdministrativeDomain) domainRef.getObject();
    }

    public static DomainAdministered setAdminDomain(DomainAdministered obj, AdminDomainRef domainRef) throws WTException {
        try {
            obj.setDomainRef(domainRef);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return obj;
    }

    public static DomainAdministered setAdminDomain(DomainAdministered obj, AdministrativeDomain domain) throws WTException {
        return setAdminDomain(obj, domain == null ? null : AdminDomainRef.newAdminDomainRef(domain));
    }

    public static void copyDomain(DomainAdministered source, DomainAdministered target) throws WTException {
        try {
            target.setDomainRef(source.getDomainRef());
            target.setInheritedDomain(true);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public static boolean sameAdministrativeDomain(DomainAdministered first, DomainAdministered second) {
        AdminDomainRef a = first.getDomainRef();
        AdminDomainRef b = second.getDomainRef();
        return a == null ? b == null : b != null && a.getKey().equals(b.getKey());
    }
}
