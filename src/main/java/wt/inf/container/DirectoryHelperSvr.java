package wt.inf.container;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import com.infoengine.util.IEException;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.federation.PrincipalManager.DirContext;
import wt.org.DirectoryContextProvider;
import wt.org.DirectoryInfrastructureNode;
import wt.org.DirectorySubtree;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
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

    public static WTGroup saveInternalGroup(WTGroup group, WTContainer container) throws WTException {
        return PersistenceHelper.isPersistent(group) ? (WTGroup) PersistenceHelper.manager.save(group) : createInternalGroup(group, container);
    }

    public static WTGroup save(WTGroup group, WTContainer container) throws WTException {
        if (PersistenceHelper.isPersistent(group)) {
            return (WTGroup) PersistenceHelper.manager.save(group);
        }
        try {
            group.setContainerReference(WTContainerRef.newWTContainerRef(container));
            group.setDomainRef(getPrincipalDomainRef(container));
        } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
        }
        return (WTGroup) OrganizationServicesHelper.manager.createPrincipal(group);
    }

    public static WTGroup create(WTGroup group, WTContainer container) throws WTException {
        try {
            if (container != null) {
                group.setContainerReference(WTContainerRef.newWTContainerRef(container));
                if (group.getDomainRef() == null) {
                    group.setDomainRef(getPrincipalDomainRef(container));
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
        }
        return (WTGroup) OrganizationServicesHelper.manager.createPrincipal(group);
    }

    public static boolean isDefaultDomainRef(AdminDomainRef domainRef) throws WTException {
        return domainRef.equals(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN));
    }

    public static void save(DirectorySubtree subtree, WTContainer container) throws WTException {
        Object[] path = subtree.getPath();
        DirectorySubtree head = new DirectorySubtree(subtree.getContextProvider());
        for (int i = 0; i < path.length; i++) {
            head.setPath(Arrays.copyOf(path, i + 1));
            if (path[i] instanceof DirectoryInfrastructureNode && !head.exists()) {
                OrganizationServicesHelper.manager.createNode((DirectoryInfrastructureNode) path[i]);
            }
        }
    }

    public static void save(DirectoryInfrastructureNode node, WTContainer container) throws WTException {
        DirectorySubtree subtree = new DirectorySubtree(container.getContextProvider());
        subtree.setPath(new Object[] { node });
        save(subtree, container);
    }

    public static PrincipalQueryResult queryPrincipals(PrincipalSpec spec, String criteria, int sizeLimit, DirectoryContextProvider[] providers) throws WTException {
        ObjectVector principals = new ObjectVector();
        Enumeration found = OrganizationServicesHelper.manager.queryPrincipals(spec.getPrincipalClass(), criteria, providers);
        while (found.hasMoreElements() && (sizeLimit <= 0 || principals.size() < sizeLimit)) {
            WTPrincipal principal = (WTPrincipal) found.nextElement();
            if (!spec.isRemoveDisabledPrincipals() || !principal.isDisabled()) {
                principals.addElement(principal);
            }
        }
        return new PrincipalQueryResult(principals);
    }

    public static WTGroup getUnrestrictedOrganizationsGroup() throws WTException {
        ExchangeContainer exchange = WTContainerHelper.service.getExchangeContainer();
        PrincipalSpec spec = new PrincipalSpec(WTContainerRef.newWTContainerRef(exchange), WTGroup.class);
        spec.setInternalGroupSet(WTContainerHelper.UNRESTRICTED_ORG_GROUP_NAME);
        WTPrincipal[] groups = WTContainerHelper.service.getInternalGroups(spec, WTContainerHelper.UNRESTRICTED_ORG_GROUP_NAME);
        return groups.length != 0 ? (WTGroup) groups[0] : null;
    }

    public static AdminDomainRef getPrincipalDomainRef(WTContainer container) throws WTException {
        return container.getSystemDomainReference();
    }

    public static WTGroup delete(WTGroup group) throws WTException {
        return OrganizationServicesHelper.manager.delete(group);
    }

    public static boolean addMember(WTGroup group, WTPrincipal member) throws WTException {
        return OrganizationServicesHelper.manager.addMember(group, member);
    }

    public static List<WTPrincipal> addMembers(WTGroup group, List<? extends WTPrincipal> members) throws WTException {
        return Arrays.asList(OrganizationServicesHelper.manager.addMembers(group, members.toArray(new WTPrincipal[members.size()])));
    }

    public static boolean removeMember(WTGroup group, WTPrincipal member) throws WTException {
        return OrganizationServicesHelper.manager.removeMember(group, member);
    }

    public static boolean removeMembers(WTGroup group, List<? extends WTPrincipal> members) throws WTException {
        return OrganizationServicesHelper.manager.removeMembers(group, members.toArray(new WTPrincipal[members.size()]));
    }

    public static AdminDomainRef getDomainForPrincipal(WTPrincipal principal) throws WTException {
        WTOrganization organization = principal instanceof WTOrganization ? ((WTOrganization) principal).getSuperior() : principal.getOrganization();
        return organization == null ? null : DomainAdministeredHelper.getAdminDomainRef(organization);
    }

    public static void filterByOrganization(WTOrganization organization, DirectoryContextProvider provider) throws WTException {
        for (String service : provider.getSupportingServices()) {
            String attribute;
            try {
                attribute = DirContext.getMapping(service, "user.o");
            }
            catch (IEException | IOException e) {
                throw new WTException(e);
            }
            String filter = "(" + attribute + "=" + escapeFilterValue(organization.getName()) + ")";
            String criteria = provider.getSearchCriteria(service, WTUser.class);
            provider.setSearchCriteria(service, WTUser.class, criteria == null ? filter : "(&" + criteria + filter + ")");
        }
    }

    public static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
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
