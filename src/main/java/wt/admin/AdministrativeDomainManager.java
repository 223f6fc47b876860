package wt.admin;

import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface AdministrativeDomainManager {

    AdministrativeDomain getDomain(String path) throws WTException;

    AdministrativeDomain getGlobalDomain(String name) throws WTException;

    String getDomainPath(AdminDomainRef domainRef) throws WTException;

    DomainAdministered changeAdministrativeDomain(DomainAdministered obj, AdminDomainRef destDomainRef) throws WTException;

    DomainAdministered changeAdministrativeDomain(DomainAdministered obj, AdminDomainRef destDomainRef, boolean inherited)
        throws WTException, WTPropertyVetoException;
}
