package wt.admin;

import wt.fc.collections.WTList;
import wt.util.WTException;

public interface AdministrativeDomainManagerSvr {

    String getLogDomainPath(AdminDomainRef domainRef);

    WTList replaceAdministrativeDomain(WTList fromObjs, WTList toObjs, boolean commit) throws WTException;
}
