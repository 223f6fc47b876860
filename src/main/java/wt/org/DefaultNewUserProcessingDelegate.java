package wt.org;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.DirectoryHelperSvr;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DefaultNewUserProcessingDelegate implements NewUserProcessingDelegate {

    private WTUser user;

    public void setUser(WTUser user) throws WTPropertyVetoException {
        this.user = user;
    }

    public void execute() throws WTException {
        if (user == null || user.getDomainRef() != null) {
            return;
        }
        AdminDomainRef domainRef = DirectoryHelperSvr.getDomainForPrincipal(user);
        if (domainRef == null) {
            domainRef = AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);
        }
        if (domainRef != null) {
            user.setPersistInfo(((WTUser) PersistenceServerHelper.manager.restore(user)).getPersistInfo());
            DomainAdministeredHelper.setAdminDomain(user, domainRef);
            PersistenceServerHelper.manager.update(user);
            StandardOrganizationServicesManager.PrincipalCacheUtil.removePrincipal(user);
        }
    }
}
