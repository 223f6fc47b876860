package wt.admin;

import wt.fc.ObjectReference;
import wt.fc.collections.WTList;
import wt.util.WTException;

public interface AdministrativeDomainManagerSvr {

    long[] getAncestorDomainIds(ObjectReference objRef) throws WTException;

    long[] getDescendentDomainIds(ObjectReference objRef) throws WTException;

    String getLogDomainPath(AdminDomainRef domainRef);

    String getLogDomainPath(AdministrativeDomain domain);

    boolean isAncestorDomain(AdminDomainRef ancestorRef, AdminDomainRef descendent);

    DomainAdministered replaceAdministrativeDomain(DomainAdministered from, DomainAdministered to, boolean commit) throws WTException;

    WTList replaceAdministrativeDomain(DomainAdministered from, WTList toObjs, boolean commit) throws WTException;

    WTList replaceAdministrativeDomain(WTList fromObjs, WTList toObjs, boolean commit) throws WTException;
}
