package wt.inf.container;

import java.util.Locale;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministeredHelper;
import wt.fc.PersistenceHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class DirectoryHelperSvr {

    private static final char SEPARATOR = '-';

    private DirectoryHelperSvr() {
    }

    public static WTGroup createInternalGroup(WTGroup group, WTContainer container) throws WTException {
        try {
            group.setInternal(true);
            group.setContainerReference(WTContainerRef.newWTContainerRef(container));
            group.setDomainRef(container.getSystemDomainReference());
        } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
        }
        return (WTGroup) PersistenceHelper.manager.store(group);
    }

    public static AdminDomainRef getDomainForPrincipal(WTPrincipal principal) throws WTException {
        WTOrganization organization = principal instanceof WTOrganization ? ((WTOrganization) principal).getSuperior() : principal.getOrganization();
        return organization == null ? null : DomainAdministeredHelper.getAdminDomainRef(organization);
    }

    public static String generateInternetDomainName(WTOrganization organization) throws WTException {
        if (organization == null || organization.getName() == null) {
            throw new WTContainerException("Organization has no name to derive an internet domain from: " + organization);
        }
        String name = organization.getName().toLowerCase(Locale.ENGLISH);
        StringBuilder domain = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                domain.append(c);
            } else if (domain.length() > 0 && domain.charAt(domain.length() - 1) != SEPARATOR) {
                domain.append(SEPARATOR);
            }
        }
        while (domain.length() > 0 && domain.charAt(domain.length() - 1) == SEPARATOR) {
            domain.setLength(domain.length() - 1);
        }
        if (domain.length() == 0) {
            throw new WTContainerException("Organization name gives no internet domain: " + organization.getName());
        }
        return domain.toString();
    }
}
