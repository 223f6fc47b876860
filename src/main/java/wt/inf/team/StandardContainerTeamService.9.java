package wt.inf.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.fc.delete.DeleteHelper;
import wt.folder.SubFolder;
import wt.inf.container.ContainerSpec;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.RestrictToOrgAccessController;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.ManagedBaseline;

public class StandardContainerTeamService extends StandardManager implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {

    public static StandardContainerTeamService service;

    /**
     * LOG is null when DEBUG is off, so every use of it must be guarded by DEBUG.
     */
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

    private static final boolean WTUSERS_USE_ACCESSPOLICYRULES;
    /**
     * This single READ set is shared by all team-member and guest grants.
     */
    private static final AccessPermissionSet READ_PERMISSION = new AccessPermissionSet(AccessPermission.READ);

    private static final Logger LOGGER;

    /**
     * Does the container actually support ad hocs?
     * @param container  the container
     * @return           boolean - is the container valid to have ad hocs added?
     */
    private boolean isContainerAdHocApplicable(WTContainer container) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Enter isContainerAdHocApplicable " + container);
        }
        // Only a ContainerTeamManaged container with user-configurable access qualifies. Null and
        // other container types give false.
        if (container != null && container instanceof ContainerTeamManaged && ((ContainerTeamManaged) container).isAllowUserToConfigureAccess() == true) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Exit isContainerAdHocApplicable - true ");
            }
            return true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exit isContainerAdHocApplicable - false ");
        }
        return false;
    }

    /**
     * Can the object have ad hocs?
     * @param object              object that might be ad hoc controlled
     * @param enforcePredecessor  whether parts and documents must have no predecessor
     * @return                    boolean - can the object have ad hocs?
     */
    private boolean isObjectAdHocApplicable(Object object, boolean enforcePredecessor) {
        // Baselines and subfolders always qualify. Parts, documents and EPM documents qualify when
        // enforcePredecessor is false, or when the object has no predecessor. Every other type
        // gives false.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Enter isObjectAdHocApplicable " + object.toString() + " enforcePredecessor=" + enforcePredecessor);
        }
        if (object instanceof ManagedBaseline) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Exit isObjectAdHocApplicable - true ");
            }
            return true;
        } else if (object instanceof SubFolder) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Exit isObjectAdHocApplicable - true ");
            }
            return true;
        } else if (object instanceof WTPart || object instanceof WTDocument || object instanceof EPMDocument) {
            if (enforcePredecessor == false) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Exit isObjectAdHocApplicable - true ");
                }
                return true;
            } else if (!VersionControlHelper.hasPredecessor((Iterated) object)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Exit isObjectAdHocApplicable - true ");
                }
                return true;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exit isObjectAdHocApplicable - false ");
        }
        return false;
    }

    /**
     * Find the ContainerTeamManaged objects that use this ContainerTeam.
     * @param containerTeam  the ContainerTeam
     * @return               QueryResult of ContainerTeamManaged objects
     */
    private QueryResult whereUsed(ContainerTeam containerTeam) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> whereUsed: " + containerTeam.getName());
        }
        QuerySpec query = new QuerySpec(ContainerTeamManaged.class);
        // Matches on the team's object identifier, so the result can hold several objects that use
        // the same team.
        query.appendWhere(new SearchCondition(ContainerTeamManaged.class, "containerTeamManagedInfo.containerTeamId.key", "=", PersistenceHelper.getObjectIdentifier(containerTeam)));
        QueryResult result = PersistenceServerHelper.manager.query(query);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   whereUsed - OUT:  found " + result.size() + " ContainerTeamManaged objects");
        }
        return result;
    }

    /**
     * This is the static entry point by identifier. If the object was already deleted, it returns
     * quietly instead of failing. The instance work goes through the service registered with the
     * manager factory.
     */
    public static final void removeWTPrincipalAdHocs(ObjectIdentifier containerID) throws WTException {
        ContainerTeamManaged containerTeamManaged;
        try {
            containerTeamManaged = (ContainerTeamManaged) PersistenceServerHelper.manager.restore(containerID);
        } catch (ObjectNoLongerExistsException onlee) {
            if (DEBUG && DebugProperties.isException(StandardContainerTeamService.class)) {
                LOG.exception(onlee, true);
            }
            return;
        }
        StandardContainerTeamService svc = (StandardContainerTeamService) ManagerServiceFactory.getDefault().getManager(ContainerTeamService.class);
        svc.removeWTPrincipalAdHocs(containerTeamManaged);
    }

    private void removeWTPrincipalAdHocs(ContainerTeamManaged containerTeamManaged) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> removeWTPrincipalAdHocs: " + containerTeamManaged.getName());
        }
        // tx is set to null after commit, so the finally block rolls back only when a step threw
        // before the commit.
        Transaction tx = new Transaction();
        try {
            tx.start();
            // Every member of the role group is cast to WTUser, so the group must hold only users.
            WTGroup roleGroups = findContainerTeamGroup(containerTeamManaged, null, "roleGroups");
            for (Enumeration roleMembers = roleGroups.members(); roleMembers.hasMoreElements(); ) {
                removeAdHocsForUser((WTUser) roleMembers.nextElement(), containerTeamManaged);
            }
            Enumeration orgGroups = findContainerTeamGroups(containerTeamManaged, "orgs");
            if (orgGroups != null) {
                while (orgGroups.hasMoreElements()) {
                    WTGroup orgGrp = (WTGroup) orgGroups.nextElement();
                    String orgName = ContainerTeamHelper.getDisplayName(orgGrp);
                    // The organization is found by the org group's display name in the exchange
                    // container's context provider.
                    WTOrganization org = OrganizationServicesHelper.manager.getOrganization(orgName, WTContainerHelper.service.getExchangeContainer().getContextProvider());
                    removeAdHocsForConfirmedOrg(org, containerTeamManaged);
                }
            }
            Enumeration externalGroups = findExternalGroups(containerTeamManaged);
            while (externalGroups.hasMoreElements()) {
                removeAdHocsForExternalGroup((WTGroup) externalGroups.nextElement(), containerTeamManaged, true);
            }
            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   removeWTPrincipalAdHocs - OUT");
        }
    }

    private void handleDisabledWTUser(WTUser wtUser, boolean toEnable) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> handleDisabledWTuser: " + wtUser.getName());
        }
        Transaction tx = new Transaction();
        // Access enforcement is off so the lookups and changes reach every container the user
        // belongs to, whatever the session may see. It is restored in the finally block on both
        // commit and failure.
        boolean enforcedWas = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            tx.start();
            QueryResult containerTeamObjectsResult = findContainerTeamManagedObjects(wtUser);
            while (containerTeamObjectsResult.hasMoreElements()) {
                // Each row is an Object array whose first element is the container.
                Object[] values = (Object[]) containerTeamObjectsResult.nextElement();
                ContainerTeamManaged ctmo = (ContainerTeamManaged) values[0];
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Disabled WTPrincipal " + wtUser.getName() + " used by a ContainerTeamManaged object " + ctmo.getName());
                }
                WTGroup adminGroup = ctmo.getAdministrators();
                // When isVirtuallyEmpty reports the administrators group as empty with respect to
                // this user, another administrator is added.
                if (isVirtuallyEmpty(adminGroup, wtUser)) {
                    autoPopulateAdminRole(ctmo, Role.toRole(adminGroup.getName()));
                }
                // Ad hocs are removed only for a user that holds permissions.
                if (AccessControlHelper.hasPermissions(wtUser)) {
                    removeAdHocsForUser(wtUser, ctmo);
                }
            }
            tx.commit();
            tx = null;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforcedWas);
            if (tx != null) {
                tx.rollback();
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   handleDisabledWTUser - OUT");
        }
    }

    private void handleDisabledWTGroup(WTGroup wtGroup) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> handleDisabledWTGroup: " + wtGroup.getName());
        }
        recomputeMembership(wtGroup);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   handleDisabledWTGroup - OUT");
        }
    }

    /*
     * add an admin: the org container's owner, or the site administrator if the owner is missing or disabled
     */
    private void autoPopulateAdminRole(ContainerTeamManaged ctmo, Role adminRole) throws WTException {
        // The org container's owner is cast to WTUser. A missing or disabled owner is replaced by
        // the site administrator.
        WTUser adminUser = (WTUser) WTContainerHelper.service.getOrgContainer(ctmo).getOwner();
        if (adminUser == null || adminUser.isDisabled()) {
            adminUser = (WTUser) SessionHelper.manager.getAdministrator();
        }
        WTGroup adminMembers = ctmo.getAdministrators();
        // No member is added while the administrators group is disabled.
        if (!adminMembers.isDisabled()) {
            addMember(getContainerTeam(ctmo), adminRole, adminUser, adminMembers);
        }
    }

    private void markContainerTeamDeleted(ContainerTeamManaged ctmo) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> markContainerTeamDeleted: " + ctmo.getName());
        }
        Transaction tx = new Transaction();
        try {
            tx.start();
            // With false, a missing team comes back as null, and then nothing is marked for
            // delete.
            ContainerTeam containerTeam = getContainerTeam(ctmo, false);
            if (containerTeam != null) {
                DeleteHelper.manager.markForDelete(containerTeam);
            }
            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   markContainerTeamDeleted - OUT");
        }
    }

    private void markContainerTeamRestored(ContainerTeamManaged ctmo) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> markContainerTeamRestored: " + ctmo.getName());
        }
        Transaction tx = new Transaction();
        try {
            tx.start();
            // The team is restored first and membership recomputed afterwards, so membership is
            // rebuilt against the restored team.
            ContainerTeam containerTeam = getContainerTeam(ctmo);
            DeleteHelper.manager.restoreMarkForDelete(containerTeam);
            recomputeMembership(ctmo);
            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   markContainerTeamRestored - OUT");
        }
    }

    private void addUsersToOrgGroups(ContainerTeam parentTeam, List<WTPrincipal> principals) throws WTException {
        // Does nothing for null or empty input, or when org groups are turned off.
        if (principals == null || principals.isEmpty() || !ContainerTeamHelper.useOrgGroups()) {
            return;
        }
        Map groupToUserSetMap = new HashMap(10);
        HashSet newUsers = new HashSet();
        // Access enforcement is off only while groups are expanded and org groups are found or
        // created. It is restored before the final addMembers call below, so the actual membership
        // change runs under the caller's enforcement setting.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTPrincipal wtp = null;
            for (Iterator i = principals.iterator(); i.hasNext(); ) {
                wtp = (WTPrincipal) i.next();
                if (wtp == null) {
                    continue;
                } else if (wtp instanceof WTGroup) {
                    // Groups are expanded into users. The set keeps each user once, even when the
                    // same user comes through several groups.
                    newUsers.addAll(Collections.list(OrganizationServicesHelper.manager.members((WTGroup) wtp, true)));
                } else if (wtp instanceof WTUser) {
                    newUsers.add(wtp);
                }
            }
            for (WTUser newUser : (Set<WTUser>) newUsers) {
                WTOrganization newUserOrg = getOrganization(newUser);
                // Users with no organization get no org group.
                if (newUserOrg == null) {
                    continue;
                }
                String orgGroupName = getOrgGroupName(newUserOrg);
                WTGroup orgGroup = findGroup(parentTeam, "orgs", orgGroupName);
                // The org group is created on first use. Ad hocs for the organization are added
                // only then, so an org that already has a group is not granted again.
                if (orgGroup == null) {
                    orgGroup = createAndOrGetGroup(parentTeam, "orgs", orgGroupName);
                    addAdHocsForWTOrg(newUserOrg, parentTeam);
                }
                // Users already in the org group are left out. The rest are gathered per group so
                // each group gets one addMembers call.
                if (!OrganizationServicesHelper.manager.isMember(orgGroup, newUser)) {
                    Set orgGrpUserSet = (Set) groupToUserSetMap.get(orgGroup);
                    if (orgGrpUserSet == null) {
                        orgGrpUserSet = new HashSet();
                        groupToUserSetMap.put(orgGroup, orgGrpUserSet);
                    }
                    orgGrpUserSet.add(newUser);
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        addUsersToOrgGroups(groupToUserSetMap);
    }

    private void addUsersToOrgGroups(Map groupToUserSetMap) throws WTException {
        // One addMembers call per org group. Example: 3 users in org A and 1 in org B give 2 calls
        // with 3 and 1 members.
        Object[] orgGroups = groupToUserSetMap.keySet().toArray();
        Object[] userArr = null;
        WTGroup orgGroup = null;
        WTPrincipal user = null;
        WTPrincipal[] userPrincipalArray = null;
        for (int i = 0; i < orgGroups.length; i++) {
            orgGroup = (WTGroup) orgGroups[i];
            userArr = ((Set) groupToUserSetMap.get(orgGroup)).toArray();
            userPrincipalArray = new WTPrincipal[userArr.length];
            for (int j = 0; j < userPrincipalArray.length; j++) {
                user = (WTPrincipal) userArr[j];
                userPrincipalArray[j] = user;
            }
            OrganizationServicesHelper.manager.addMembers(orgGroup, userPrincipalArray);
        }
    }

    /**
     * Returns the users, with groups expanded, who are not yet in the teamMembers group. An empty
     * list is returned for null or empty input. Any principal that is not a WTUser is cast to
     * WTGroup. Example: team members {a, b} and input {b, group of {c, a}} give {c}.
     */
    private WTList getNewMembers(ContainerTeam teamToUpdate, List<WTPrincipal> newMembers) throws WTException {
        if (newMembers == null || newMembers.isEmpty()) {
            return new WTArrayList();
        }
        WTGroup memberGroup = findGroup(teamToUpdate, "teamMembers", "teamMembers");
        HashSet newMemberUsers = new HashSet();
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // start off with current team members
            HashSet newUsers = new HashSet(Collections.list(OrganizationServicesHelper.manager.members(memberGroup, true)));
            // add new ones
            WTPrincipal wtp = null;
            for (Iterator i = newMembers.iterator(); i.hasNext(); ) {
                wtp = (WTPrincipal) i.next();
                if (wtp == null) {
                    continue;
                } else if (wtp instanceof WTUser) {
                    newMemberUsers.add(wtp);
                } else {
                    newMemberUsers.addAll(Collections.list(OrganizationServicesHelper.manager.members((WTGroup) wtp, true)));
                }
            }
            // now do set subtraction to determine NEW users
            newMemberUsers.removeAll(newUsers);
            // check membership of principals that are not yet persistent
            for (Iterator iter = newMemberUsers.iterator(); iter.hasNext(); ) {
                wtp = (WTPrincipal) iter.next();
                if (!PersistenceHelper.isPersistent(wtp)) {
                    isMember(memberGroup, wtp);
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        return new WTArrayList(newMemberUsers);
    }

    private void validatePrincipalForTeam(WTUser user, WTContainer context, ContainerTeam parent) throws WTException {
        List singleUser = new ArrayList();
        singleUser.add(user);
        validatePrincipalsForTeam(singleUser, context, parent);
    }

    /**
     * Every element must be a WTUser, or the cast fails. Exchange administrators are skipped. A
     * user whose organization has its own org container may only be added within that container.
     * Any other user must not already belong to a container outside the parent team's container.
     * Either breach throws.
     */
    private void validatePrincipalsForTeam(List<WTPrincipal> users, WTContainer context, ContainerTeam parent) throws WTException {
        ListIterator i = users.listIterator();
        WTUser u = null;
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            while (i.hasNext()) {
                u = (WTUser) i.next();
                if (WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), u)) {
                    continue;
                }
                WTOrganization newUsersOrg = getOrganization(u);
                if (WTContainerHelper.service.getOrgContainer(newUsersOrg) != null) {
                    // cannot add a user from a non-privileged domain to a ContainerTeamManaged object in another domain
                    if (!context.equals(WTContainerHelper.service.getOrgContainer(newUsersOrg))) {
                        throw new WTException("wt.inf.team.teamResource", "76", null);
                    }
                } else {
                    if (invitedToAnotherOrg(u, parent.getContainerReference())) {
                        throw new WTException("wt.inf.team.teamResource", "77", null);
                    }
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
    }

    /**
     * Every principal is checked against the container of every ctmo. For 3 users and 2 ctmos that
     * is 6 checks, and the first failure throws.
     */
    private void validateOnDemand(WTList principals, WTList ctmos, ContainerTeam parent) throws WTException {
        for (Iterator i = principals.persistableCollection().iterator(); i.hasNext(); ) {
            WTUser u = (WTUser) i.next();
            for (Iterator j = ctmos.persistableCollection().iterator(); j.hasNext(); ) {
                WTContainer context = ((ContainerTeamManaged) j.next()).getContainer();
                validatePrincipalForTeam(u, context, parent);
            }
        }
    }

    /*
     * is the principal a member of any container outside the given context?
     */
    private boolean invitedToAnotherOrg(WTPrincipal p, WTContainerRef context) throws WTException {
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            boolean invitedToOtherOrg = false;
            // discover which sorts of ContainerTeamManaged objects actually exist
            ClassInfo ctmoInfo = WTIntrospector.getClassInfo(ContainerTeamManaged.class);
            ClassInfo[] ctmoConcreteTypes = ctmoInfo.getDescendentInfos();
            Class[] searchTypes = new Class[ctmoConcreteTypes.length];
            ClassInfo ci = null;
            for (int i = 0; i < ctmoConcreteTypes.length; i++) {
                ci = ctmoConcreteTypes[i];
                if (ci.isConcrete() && ci.isPersistable()) {
                    searchTypes[i] = ci.getConcreteClass();
                }
            }
            ContainerSpec cspec = new ContainerSpec(searchTypes);
            // set up the criteria
            WTPrincipalReference wtpRef = WTPrincipalReference.newWTPrincipalReference(p);
            try {
                cspec.setUser(wtpRef);

                cspec.setMembershipState(256);
            } catch (WTPropertyVetoException wpe) {
                throw new WTException(wpe);
            }
            // get everything for this user
            boolean toReset = RestrictToOrgAccessController.isBypassController();
            QueryResult result = null;
            try {
                RestrictToOrgAccessController.setBypassController();
                result = WTContainerHelper.service.getContainers(cspec);
            } finally {
                if (!toReset) {
                    RestrictToOrgAccessController.clearBypassController();
                }
            }
            WTContainerRef wtcRef = new WTContainerRef();
            // The scan stops at the first container whose reference differs from the given
            // context.
            while (result.hasMoreElements() && !invitedToOtherOrg) {
                Object nextObj = result.nextElement();
                wtcRef = ((WTContainedIdentified) nextObj).getContainerReference();
                // container outside the given context
                if (!wtcRef.equals(context)) {
                    invitedToOtherOrg = true;
                }
            }
            return invitedToOtherOrg;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
    }

    private void addUserToOrgGroup(WTUser user, WTOrganization org, ContainerTeamManaged ctmo, WTGroup orgGroup) throws WTException {
        // add to the organization's group
        DirectoryHelperSvr.addMember(orgGroup, user);
        // Ad hocs for the organization are added on the container's team after the user joins the
        // org group.
        addAdHocsForWTOrg(org, getContainerTeam(ctmo));
    }

    /*
     * resolve the container's team and forward
     */
    public static void _addAdHocsForWTPrincipal(WTPrincipalReference principalRef, WTContainerRef context) throws WTException {
        // The context must resolve to a ContainerTeamManaged object. The work is forwarded to the
        // overload that takes the team reference.
        Object obj = context.getObject();
        _addAdHocsForWTPrincipal(principalRef, ((ContainerTeamManaged) obj).getContainerTeamReference());
    }

    public static void _addAdHocsForWTPrincipal(WTPrincipalReference principalRef, ContainerTeamReference parentTeamRef) throws WTException {
        // convert value object to WTCollection for service code
        WTList principals = new WTArrayList();
        principals.add(principalRef.getObject());
        // The call goes through the registered server service instead of this instance.
        ContainerTeamServerHelper.service.forwardToAddAdHocsForWTPrincipal(principals, (ContainerTeam) parentTeamRef.getObject());
    }

    @Override
    public void forwardToAddAdHocsForWTPrincipal(WTList principals, ContainerTeam parentTeam) throws WTException {
        this.addAdHocsForWTPrincipal(principals, parentTeam);
    }

    /**
     * Does nothing for a null or empty collection.
     */
    private void addAdHocsForWTPrincipal(WTCollection principals, ContainerTeam parentTeam) throws WTException {
        if (principals == null || principals.isEmpty())
            return;
        Transaction tx = new Transaction();
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // For a shared team the ad hoc key is the team's own id. Otherwise it is the id of the
            // first container that uses the team, so findContainersForTeam must return at least
            // one container or get(0) throws.
            long wtcOid = 0;
            if (parentTeam.isShared()) {
                wtcOid = getOid(parentTeam).getId();
            } else {
                List foundContainers = findContainersForTeam(parentTeam);
                wtcOid = getOid(foundContainers.get(0)).getId();
            }
            Object aPrincipal = null;
            for (Iterator j = principals.persistableCollection().iterator(); j.hasNext(); ) {
                aPrincipal = j.next();
                // Each principal is inflated before the collection is locked and refreshed.
                OrganizationServicesHelper.manager.inflate((WTPrincipal) aPrincipal);
            }
            // The parent team's container must be an OrgContainer, or the cast fails.
            OrgContainer context = (OrgContainer) parentTeam.getContainerReference().getObject();
            if (!WTUSERS_USE_ACCESSPOLICYRULES) {
                WTGroup teamMemberGroup = service.findGroup(parentTeam, "teamMembers", "teamMembers");
                WTPrincipalReference teamMemberRef = WTPrincipalReference.newWTPrincipalReference(teamMemberGroup);
                WTGroup guestGroup = service.findGroup(parentTeam, "GUEST", "GUEST");
                WTPrincipalReference guestRef = WTPrincipalReference.newWTPrincipalReference(guestGroup);
                WTGroup adminGroup = context.getAdministrators();
                WTPrincipalReference adminRef = WTPrincipalReference.newWTPrincipalReference(adminGroup);
                // The transaction starts only after the group lookups. The principals are then
                // locked and refreshed inside it, so the permission changes and the update below
                // apply to current rows.
                tx.start();
                principals = CollectionsHelper.manager.refresh(principals, RefreshSpec.LOCK_AND_REFRESH);
                // Team members and guests get READ on every principal. The grant is keyed by
                // WNC_CONTAINER and the container or team id, so it stays tied to this one
                // context.
                AccessControlServerHelper.manager.addPermissions(principals, teamMemberRef, READ_PERMISSION, AdHocAccessKey.WNC_CONTAINER, wtcOid);
                AccessControlServerHelper.manager.addPermissions(principals, guestRef, READ_PERMISSION, AdHocAccessKey.WNC_CONTAINER, wtcOid);
                //admins can always read WTUsers
                WTCollection userCollection = principals.subCollection(WTUser.class);
                if (userCollection.size() > 0) {
                    AccessControlServerHelper.manager.addPermission(userCollection, adminRef, AccessPermission.READ, AdHocAccessKey.WNC_CONTAINER, wtcOid);
                }
                // The flag goes into the transaction's local map before the update. Code that runs
                // during the update in this transaction can then read that the principals changed
                // for ad hoc access.
                tx.getLocalMap().put(OrganizationServicesHelper.PRINCIPALS_UPDATED_FOR_ADHOCS, Boolean.valueOf(true));
                PersistenceServerHelper.manager.update(principals, false);
                tx.commit();
                tx = null;
                if (LOGGER.isDebugEnabled()) {
                    for (Iterator i = principals.persistableCollection().iterator(); i.hasNext(); ) {
                        Object principal = i.next();
                        LOGGER.debug("   addMember: team= " + parentTeam.getName() + " WTGroup= " + ((WTPrincipal) principal).getName() + " " + AccessControlHelper.manager.showPermissions((AdHocControlled) principal));
                    }
                }
            }
        } finally {
            if (tx != null) {
                tx.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        if (LOGGER.isDebugEnabled()) {
            for (Iterator j = principals.persistableCollection().iterator(); j.hasNext(); ) {
                showPermissions((WTPrincipal) j.next());
            }
        }
    }

    /**
     * Recursion runs through nested groups even when debug is off. Callers invoke this only when
     * debug logging is enabled.
     */
    private static void showPermissions(WTPrincipal wtp) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Show Permissions for " + wtp.getName());
            LOGGER.debug("\t" + AccessControlHelper.manager.showPermissions((AdHocControlled) wtp));
        }
        // recurse into the members of any kind of group
        if (wtp instanceof WTGroup) {
            for (Enumeration e = ((WTGroup) wtp).members(); e.hasMoreElements(); ) {
                showPermissions((WTPrincipal) e.nextElement());
            }
        }
    }

    /**
     * The context must resolve to a ContainerTeamManaged object. The work is forwarded to the
     * overload that takes the team reference.
     */
    public static void _addAdHocsForConfirmedWTOrg(WTPrincipalReference principalRef, WTContainerRef context) throws WTException {
        Object obj = context.getObject();
        _addAdHocsForConfirmedWTOrg(principalRef, ((ContainerTeamManaged) obj).getContainerTeamReference());
    }

}
