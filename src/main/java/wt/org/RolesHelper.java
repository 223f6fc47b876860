package wt.org;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;

class RolesHelper {

    private static final String RESOURCE = "wt.org.orgResource";

    private RolesHelper() {
    }

    static Role getRoleForName(String name, WTContainerRef containerRef) throws WTException {
        return findRole(name, SessionHelper.getLocale());
    }

    static WTRolePrincipal getRolePrincipal(String name, WTContainerRef context, boolean throwIfAbsent, Locale locale) throws WTException {
        Role role = findRole(name, locale);
        WTRolePrincipal principal = role == null ? null : findRolePrincipal(role);
        if (principal == null && throwIfAbsent) {
            throw new OrganizationServicesException(null, RESOURCE, "ROLE_PRINCIPAL_NOT_FOUND", new Object[] { name });
        }
        return principal;
    }

    static WTPrincipalReference resolveRolePrincipal(WTPrincipalReference rolePrincRef, WTContainerRef containerRef) throws WTException {
        WTPrincipal principal = rolePrincRef.getPrincipal();
        if (!(principal instanceof WTRolePrincipal)) {
            return rolePrincRef;
        }
        WTGroup group = findRoleGroup(containerRef, ((WTRolePrincipal) principal).getRole().toString());
        return group == null ? null : WTPrincipalReference.newWTPrincipalReference(group);
    }

    static HashMap getRolePrincipalsForContext(WTContainerRef context, Locale locale) throws WTException {
        HashMap result = new HashMap();
        WTContainer container = context == null ? null : context.getReferencedContainer();
        if (!(container instanceof ContainerTeamManaged)) {
            return result;
        }
        Enumeration groups = ContainerTeamHelper.service.findContainerTeamGroups((ContainerTeamManaged) container, ContainerTeamHelper.ROLE_GROUPS);
        while (groups.hasMoreElements()) {
            WTRolePrincipal principal = rolePrincipalForGroup((WTGroup) groups.nextElement());
            if (principal != null) {
                result.put(principal.getRole().getDisplay(locale), principal);
            }
        }
        return result;
    }

    static Set<WTRolePrincipal> findRolePrincipalsRepresentingGroupInContext(WTContainerRef containerRef, WTGroup group) throws WTException {
        Set<WTRolePrincipal> result = new HashSet<WTRolePrincipal>();
        if (group.equals(findRoleGroup(containerRef, group.getName()))) {
            WTRolePrincipal principal = rolePrincipalForGroup(group);
            if (principal != null) {
                result.add(principal);
            }
        }
        return result;
    }

    private static Role findRole(String name, Locale locale) {
        for (Role role : Role.getRoleSet()) {
            if (role.toString().equals(name) || role.getDisplay(locale).equals(name)) {
                return role;
            }
        }
        return null;
    }

    private static WTGroup findRoleGroup(WTContainerRef containerRef, String roleName) throws WTException {
        WTContainer container = containerRef == null ? null : containerRef.getReferencedContainer();
        if (!(container instanceof ContainerTeamManaged)) {
            return null;
        }
        return ContainerTeamHelper.service.findContainerTeamGroup((ContainerTeamManaged) container, ContainerTeamHelper.ROLE_GROUPS, roleName);
    }

    private static WTRolePrincipal rolePrincipalForGroup(WTGroup group) throws WTException {
        Role role = findRole(group.getName(), Locale.ROOT);
        return role == null ? null : findRolePrincipal(role);
    }

    private static WTRolePrincipal findRolePrincipal(Role role) throws WTException {
        QuerySpec spec = new QuerySpec(WTRolePrincipal.class);
        spec.appendWhere(new SearchCondition(WTRolePrincipal.class, WTRolePrincipal.ROLE, SearchCondition.EQUAL, role.toString()), 0);
        QueryResult result = PersistenceHelper.manager.find(spec);
        return result.hasMoreElements() ? (WTRolePrincipal) result.nextElement() : null;
    }
}
