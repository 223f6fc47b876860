package wt.inf.team;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalMap;
import wt.team.TeamHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@SuppressWarnings("unused")
public class StandardContainerTeamService extends StandardManager implements ContainerTeamServiceSvr,
        ContainerTeamService, Serializable {
    
    private static final Logger LOGGER;
    
    private static final boolean QUEUE_REPLACE_MEMBER_EVENT;
    private static final AccessPermissionSet ALL_PERMISSION = new AccessPermissionSet(AccessPermission.ALL);
    private static final boolean ON_DEMAND;
    public static final Object FORCE_USER_REMOVE;
    public static final Object RUNNING_REPLACEUSER;
    public static final Object SEND_SHARED_INVITATIONS;
    
    /**
     * Adds to pUserOidSet, and returns it, the user oids of a group's members; any oid that is not
     * a WTGroup, or a group that has been deleted, leaves the set unchanged. Members that are not
     * WTUser are skipped. Access enforcement is off for the restore and is always restored in
     * finally.
     */
    private Set<ObjectIdentifier> flattenGroup(final ObjectIdentifier pGroupOid, final Set<ObjectIdentifier> pUserOidSet)
            throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> flattenGroup - groupOid: " + pGroupOid);
        }
        if (pGroupOid.getClassname().equals(WTGroup.class.getName())) {
            final boolean _flag = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                final WTGroup _group = (WTGroup) PersistenceServerHelper.manager.restore(pGroupOid);
                Enumeration _members = OrganizationServicesHelper.manager.members(_group, true);
                while (_members.hasMoreElements()) {
                    final WTPrincipal _member = (WTPrincipal) _members.nextElement();
                    if (_member instanceof WTUser) {
                        pUserOidSet.add(PersistenceHelper.getObjectIdentifier(_member));
                    } else if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("flattenGroup - call to members() api returned member other than WTUser; member: "
                                + _member);
                    }
                }
            } catch (ObjectNoLongerExistsException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("flattenGroup - the specified groupOid no longer exists in the database; groupOid: "
                            + pGroupOid);
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(_flag);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   flattenGroup - OUT");
        }
        return pUserOidSet;
    }
    
    @Override
    public boolean addGuestMember(ContainerTeam team, WTPrincipal pWTPrincipal) throws WTException {
        List<WTPrincipal> _pWTPrincipalList = new ArrayList<>();
        _pWTPrincipalList.add(pWTPrincipal);
        
        return addGuestMembers(team, _pWTPrincipalList);
    }
    
    @Override
    public boolean addGuestMembers(ContainerTeam team, List<WTPrincipal> pWTPrincipalList) throws WTException {
        List<WTPrincipal> _pWTPrincipalList = pWTPrincipalList;
        
        if (LOGGER.isDebugEnabled()) {
            final ListIterator _members = _pWTPrincipalList.listIterator();
            String containerName = team.getName();
            while (_members.hasNext()) {
                LOGGER.debug("Entering addGuestMembers:  Container=" + containerName + ", " + _members.next());
            }
        }
        
        // Principal validation runs before the access check, so an invalid principal fails even
        // for callers with MODIFY on the team.
        if (ON_DEMAND) {
            validatePrincipalsForTeam(_pWTPrincipalList, team.getContainer(), team);
        }
        
        // MODIFY is checked on the team while enforcement is still on; it is then switched off
        // only so the GUEST group itself can be changed.
        AccessControlHelper.manager.checkAccess(team, AccessPermission.MODIFY);
        boolean oldFlag = SessionServerHelper.manager.setAccessEnforced(false);
        List _members = null;
        
        try {
            _members = DirectoryHelperSvr.addMembers(
                    findContainerTeamGroup(team, "GUEST", "GUEST"),
                    _pWTPrincipalList);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(oldFlag);
        }
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exiting addGuestMember");
        }
        // True only when addMembers reported at least one principal added; an empty input list
        // gives false.
        return _members != null && !_members.isEmpty();
    }
    
    @Override
    public void removeGuestMember(ContainerTeam team, WTPrincipal pWTPrincipal) throws WTException {
        List<WTPrincipal> _pWTPrincipalList = new ArrayList<>();
        _pWTPrincipalList.add(pWTPrincipal);
        
        removeGuestMembers(team, _pWTPrincipalList);
        
    }
    
    @Override
    public void removeGuestMembers(ContainerTeam team, List<WTPrincipal> pWTPrincipalList) throws WTException {
        List<WTPrincipal> _pWTPrincipalList = pWTPrincipalList;
        
        if (LOGGER.isDebugEnabled()) {
            final ListIterator _members = _pWTPrincipalList.listIterator();
            String containerName = team.getName();
            while (_members.hasNext()) {
                LOGGER.debug("Entering removeGuestMembers:  Container=" + containerName + ", " + _members.next());
            }
        }
        
        AccessControlHelper.manager.checkAccess(team, AccessPermission.MODIFY);
        boolean oldFlag = SessionServerHelper.manager.setAccessEnforced(false);
        
        try {
            DirectoryHelperSvr.removeMembers(
                    findContainerTeamGroup(team, "GUEST", "GUEST"),
                    _pWTPrincipalList);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(oldFlag);
        }
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exiting removeGuestMembers");
        }
    }
    
    @Override
    public void recomputeMembership(WTList objs) throws WTException {
        // use a set to ensure each team gets recomputed only once.
        WTHashSet teams = new WTHashSet();
        int _objCnt = objs.size();
        for (int i = 0; i < _objCnt; i++) {
            Object obj = objs.get(i);
            // Both team lookups are tried for a managed object, and the set keeps a team reached
            // from several objects from being recomputed twice.
            if (obj instanceof ContainerTeamManaged) {
                ContainerTeam _team = getContainerTeam((ContainerTeamManaged) obj, false);
                if (_team != null) {
                    teams.add(_team);
                }
                _team = getContainerTeam((ContainerTeamManaged) obj, true);
                if (_team != null) {
                    teams.add(_team);
                }
            } else if (obj instanceof ContainerTeam) {
                teams.add(obj);
            }
        }
        
        for (Object t : teams) {
            recompute((ContainerTeam) t, null, null);
        }
    }
    
    @Override
    public void recomputeMembership(WTUser pUser) throws WTException {
        // recompute membership of every parent group of the user whose name ends with "_ORG"
        Enumeration<?> parentGroups = OrganizationServicesHelper.manager.parentGroups(pUser, false);
        while (parentGroups.hasMoreElements()) {
            WTPrincipalReference _prefRoot = (WTPrincipalReference) parentGroups.nextElement();
            // Only parent groups whose name ends in "_ORG" are recomputed; parentGroups is called
            // with false.
            if (_prefRoot.getName().endsWith("_ORG")) {
                WTGroup _px = (WTGroup) _prefRoot.getObject();
                recomputeMembership(_px);
            }
        }
    }
    
    @Override
    public void replaceUser(ContainerTeamReference ref, WTUser pReplacedUser, WTUser pWTUser, boolean pResetOwner,
            boolean pLeaveMember) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> replaceUser: " + ref.getName() + ", replaced user: " + pReplacedUser.getName()
                    + ", new user: " + pWTUser.getFullName() + ", reassign = " + pResetOwner + ", remove = "
                    + pLeaveMember);
        }
        ContainerTeam m = (ContainerTeam) ref.getObject();
        
        if (ON_DEMAND) {
            validatePrincipalForTeam(pWTUser, m.getContainer(), m);
        }
        
        List containers = findContainersForTeam(m);
        SessionContext origContext = null;
        // Flags the replace in progress for code reached from here; it is removed in the finally
        // block on both success and failure.
        MethodContext.getContext().put(RUNNING_REPLACEUSER, Boolean.TRUE);
        Transaction trx = new Transaction();
        
        try {
            trx.start();
            // When the user being replaced is the caller, the rest runs as Administrator so that
            // losing that user's own roles part-way does not block the remaining steps; the saved
            // context is put back in finally.
            if (pReplacedUser.equals(SessionHelper.getPrincipal())) {
                // Obtain the original session context.
                origContext = SessionContext.newContext();
                // Set wt.admin.Administrator as current principal.
                SessionHelper.manager.setAdministrator();
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("   containers: " + showList(containers));
            }
            
            WTHashSet users = new WTHashSet(2);
            users.add(pReplacedUser);
            Object forceUserRemoval = MethodContext.getContext().get(FORCE_USER_REMOVE);
            // Identity comparison, so only the Boolean.TRUE instance turns on forced removal; any
            // other value, including a fresh Boolean, keeps the checkout check.
            boolean ignore = forceUserRemoval == Boolean.TRUE;
            
            Map hasCheckedOutObjs = hasCheckedOutObjs(containers, users);
            
            // Checked-out objects only stop the replace when the user is both leaving and being
            // reset as owner is not the case. Leave plus reset goes on and undoes the checkouts;
            // leave alone raises message 80, otherwise message 11.
            if (hasCheckedOutObjs != null && hasCheckedOutObjs.size() > 0 && !ignore) {
                Iterator itr = hasCheckedOutObjs.values().iterator();
                WTContainer cont = null;
                
                // Only the first container with checkouts is named in the error; the loop exits
                // after one entry.
                while (itr.hasNext()) {
                    WTHashSet set = (WTHashSet) itr.next();
                    cont = (WTContainer) ((WTContained) set.persistableIterator().next()).getContainer();
                    break;
                }
                
                Object[] args = {pReplacedUser.getFullName(), cont.getName()};
                
                if (pLeaveMember && pResetOwner) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("   User: " + pReplacedUser.getFullName() + "("
                                + pReplacedUser.getPersistInfo().getObjectIdentifier() + ") is having their checkouts undone"
                                + " in container: " + cont.getName()
                                + " because they are no longer a member of the container.");
                    }
                } else {
                    if (pLeaveMember) {
                        throw new CheckedOutObjectsError("wt.inf.team.teamResource", "80", args);
                    } else {
                        throw new CheckedOutObjectsError("wt.inf.team.teamResource", "11", args);
                    }
                }
            }
            
            undoCheckouts(hasCheckedOutObjs);
            
            List roles = getRoles(m, pReplacedUser);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("   roles: " + showList(roles));
            }
            
            removeAdHocsForUser(pReplacedUser, m);
            int x = containers.size();
            
            // Ownership moves to the new user on every container that uses this team, whether as
            // its own or as a shared team; permissions are reassigned only when pResetOwner is
            // set.
            for (int i = 0; i < x; i++) {
                ContainerTeamManaged pUpdatedObject = (ContainerTeamManaged) containers.get(i);
                if (pUpdatedObject.getOwnerReference().equals(WTPrincipalReference.newWTPrincipalReference(pReplacedUser))) {
                    pUpdatedObject.setOwner(pWTUser);
                    pUpdatedObject = (ContainerTeamManaged) PersistenceHelper.manager.save(pUpdatedObject);
                }
                if (pResetOwner) {
                    reassignPermissions(pUpdatedObject, m, pReplacedUser, pWTUser);
                }
            }
            
            x = roles.size();
            // Adding the new user before removing the old one keeps each role from being empty in
            // between.
            for (int i = 0; i < x; i++) {
                Role rs = (Role) roles.get(i);
                addMember(m, rs, pWTUser);
                removeMember(m, rs, pReplacedUser);
            }
            
            if (QUEUE_REPLACE_MEMBER_EVENT) {
                _queuedDispatchVetoableEvent("REPLACE_MEMBER", m, pReplacedUser, pWTUser, null,
                        pResetOwner);
            } else {
                dispatchVetoableEvent("REPLACE_MEMBER", m, pReplacedUser, pWTUser, null, pResetOwner);
            }
            
            trx.commit();
            // Clearing trx marks the commit; finally uses null to tell success from failure.
            trx = null;
            
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        } finally {
            if (trx != null) {
                trx.rollback();
            } else {
                // send team invite only if above succeeds (not rolled back)
                ref.deflate(); // to force obtaining newer version of team.
                sendReplaceInvitation((ContainerTeam) ref.getObject(), pWTUser, pReplacedUser);
            }
            if (origContext != null) {
                SessionContext.setContext(origContext);
                // Restore the original session context.
            }
            MethodContext.getContext().remove(RUNNING_REPLACEUSER);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   replaceUser - OUT");
        }
    }
    
    @Override
    public void sendSharedTeamInvite(WTContainerRef containerRef, ContainerTeamReference teamRef, boolean keep)
            throws WTException {
        
        try {
            // With keep false nothing is sent now; the flag is only left in the method context.
            // With keep true invites go out only for a ContainerTeamManaged container, a shared
            // team and a teamMembers group that is not empty.
            if (keep) {
                WTContainer container = (WTContainer) containerRef.getObject();
                ContainerTeam team = (ContainerTeam) teamRef.getObject();
                
                if (!(container instanceof ContainerTeamManaged)) {
                    return;
                } else if (!team.isShared()) {
                    return;
                }
                
                WTGroup group = findContainerTeamGroup(team, "teamMembers",
                        "teamMembers");
                WTList members = new WTArrayList(Collections.list(group.members()));
                if (members.size() > 0) {
                    boolean oldFlag = SessionServerHelper.manager.setAccessEnforced(false);
                    try {
                        sendInvite(((ContainerTeamManaged) container), (ContainerTeam) teamRef.getObject(), members,
                                null, false, true);
                    } finally {
                        SessionServerHelper.manager.setAccessEnforced(oldFlag);
                    }
                }
            } else {
                MethodContext.getContext().put(SEND_SHARED_INVITATIONS, Boolean.TRUE);
            }
        } catch (WTPropertyVetoException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public AdHocControlled setRoleAdHocAcl(ContainerTeamManaged obj, AdHocControlled aac, Vector newAcl, String roleName)
            throws WTException {
        Role r = (Role) DynamicEnumerationHelper.getEnumeratedType(obj, "wt.project.Role", roleName);
        WTGroup wtg = null;
        
        // "All Members" and "Guest" are matched ignoring case and map to fixed groups; any other
        // name goes to the role group for the resolved role.
        if ("All Members".equalsIgnoreCase(roleName)) {
            wtg = findGroup(getContainerTeam(obj), "otherGroups", "teamMembers");
        } else if ("Guest".equalsIgnoreCase(roleName)) {
            wtg = findContainerTeamGroup(obj, "otherGroups", "GUEST");
        } else {
            wtg = findContainerTeamGroup(obj, "roleGroups", getRoleGroupName(r));
        }
        
        return setPrincipalAdHocAcl(obj, aac, newAcl, wtg);
    }
    
    @Override
    public AdHocControlled setPrincipalAdHocAcl(ContainerTeamManaged obj, AdHocControlled aac, Vector newAcl,
            WTPrincipal principal) throws WTException {
        AdHocAccessKey adHocAccessKey = AdHocAccessKey.WNC_ACCESS_CONTROL;
        long historicalVersionId = -1l;
        
        // Is this object a shared-in object?
        if (aac instanceof WTContained) {
            WTContainerRef containerRef = WTContainerHelper.getContainerRef((WTContained) aac);
            // An object whose container differs from obj is shared into obj. For it the
            // container's own oid id becomes historicalVersionId and the WNC_SHARING key is used;
            // -1 means not shared.
            if (!containerRef.equals(WTContainerRef.newWTContainerRef(obj))) {
                // Yes, so set historicalVersionId
                historicalVersionId = obj.getPersistInfo().getObjectIdentifier().getId();
            }
        }
        
        if (historicalVersionId != -1l) {
            // if historicalVersionId is set, use the WNC_SHARING key.
            adHocAccessKey = AdHocAccessKey.WNC_SHARING;
        }
        
        Transaction trans = new Transaction();
        AdHocControlled newAc = null;
        
        try {
            trans.start();
            AdHocControlled localaac = (AdHocControlled) PersistenceServerHelper.manager.restore(aac, false, true,
                    false, true);
            
            WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(principal);
            
            AccessPermissionSet revokePermissionSet = new AccessPermissionSet();
            // Only AccessPermission entries of newAcl count; other elements are ignored. An empty
            // newAcl gives an empty set.
            for (Object apobj : newAcl) {
                if (apobj instanceof AccessPermission) {
                    AccessPermission ap = (AccessPermission) apobj;
                    revokePermissionSet.add(ap);
                }
            }
            
            if (historicalVersionId != -1l) {
                AccessControlServerHelper.manager.changePermissions(localaac, ref, ALL_PERMISSION, revokePermissionSet,
                        adHocAccessKey, historicalVersionId);
            } else {
                AccessControlServerHelper.manager.changePermissions(localaac, ref, ALL_PERMISSION, revokePermissionSet,
                        adHocAccessKey);
            }
            
            PersistenceServerHelper.manager.update(localaac, false);
            newAc = localaac;
            
            trans.commit();
            // Null marks the commit, so finally rolls back only when an exception left the
            // transaction open; on success newAc is the updated object.
            trans = null;
            
        } finally {
            if (trans != null) {
                trans.rollback();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Error in setRoleAdHocAcl: roll back the transaction.");
                }
            }
        }
        
        return newAc;
    }
    
    @Override
    public List findContainersForTeam(ContainerTeam m)
            throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> findContaintersForTeam: " + m.getName());
        }
        QuerySpec querySpec = new QuerySpec(ContainerTeamManaged.class);
        SearchCondition searchCond = null;
        // A team counts as used by a container either as its own team or as its shared team, so
        // the two conditions are ORed.
        searchCond = new SearchCondition(ContainerTeamManaged.class, "containerTeamManagedInfo.containerTeamId.key", "=",
                getOid(m));
        querySpec.appendWhere(searchCond, 0);
        querySpec.appendOr();
        searchCond = new SearchCondition(ContainerTeamManaged.class, "containerTeamManagedInfo.sharedTeamId.key", "=",
                getOid(m));
        querySpec.appendWhere(searchCond, 0);
        QueryResult qr = PersistenceServerHelper.manager.query(querySpec);
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   findContaintersForTeam - OUT: " + qr.size());
        }
        return qr.getObjectVectorIfc().getVector();
    }
    
    @Override
    public WTGroup findSharedTeamCreatorGroup(OrgContainer container) throws WTException {
        WTGroup group = null;
        Role sharedTeamCreator = Role.toRole("Shared Team Creator");
        QueryResult qr = TeamHelper.service.findRolePrincipalMap(sharedTeamCreator, null, container);
        
        if (qr.hasMoreElements()) {
            RolePrincipalMap rpmap = (RolePrincipalMap) qr.nextElement();
            group = (WTGroup) rpmap.getPrincipalParticipant().getPrincipal();
        }
        return group;
    }
    
    /**
     * Looks up the creator group with enforcement off, then checks whether the session principal
     * is a member of it. False when no map or no principal participant exists.
     */
    @Override
    public boolean isSharedTeamCreator(OrgContainer container) throws WTException {
        WTGroup group = null;
        boolean isCreator = false;
        
        boolean oldFlag = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            Role sharedTeamCreator = Role.toRole("Shared Team Creator");
            QueryResult qr = TeamHelper.service.findRolePrincipalMap(sharedTeamCreator, null, container);
            
            if (qr.hasMoreElements()) {
                RolePrincipalMap rpmap = (RolePrincipalMap) qr.nextElement();
                if (rpmap.getPrincipalParticipant() != null) {
                    group = (WTGroup) rpmap.getPrincipalParticipant().getPrincipal();
                }
                if (group != null) {
                    isCreator = group.isMember(SessionHelper.getPrincipal());
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(oldFlag);
        }
        
        return isCreator;
    }
    
    @Override
    public void setRoleDescription(Role role, String desc, ContainerTeam team) throws WTException {
        // The role group is read from the first container using the team. A team with no
        // containers, or no matching group, leaves the description unchanged.
        List objects = findContainersForTeam(team);
        ContainerTeamManaged object = null;
        WTGroup group = null;
        if (objects.size() > 0) {
            object = (ContainerTeamManaged) objects.get(0);
        }
        
        if (object != null) {
            group = findContainerTeamGroup(object, "roleGroups", role.toString());
            
            if (group != null) {
                try {
                    group.setDescription(desc);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                OrganizationServicesHelper.manager.updatePrincipal(group);
            }
        }
    }
    
    @Override
    public void setSharedDomain(ContainerTeam team, AdministrativeDomain domain) throws WTException {
        // Non-shared teams are skipped. Each call stores a new link and never replaces an old one.
        if (!team.isShared()) {
            return;
        }
        AdminDomainLink adDomainLink = AdminDomainLink.newAdminDomainLink(team, domain);
        PersistenceHelper.manager.store(adDomainLink);
    }
    
    @Override
    public String getRoleDescription(Role role, ContainerTeam team) throws WTException {
        // Reads from the first container using the team, as setRoleDescription does; null when
        // there is no container or no matching group.
        List objects = findContainersForTeam(team);
        ContainerTeamManaged object = null;
        WTGroup group = null;
        if (objects.size() > 0) {
            object = (ContainerTeamManaged) objects.get(0);
        }
        String desc = null;
        if (object != null) {
            group = findContainerTeamGroup(object, "roleGroups", role.toString());
            if (group != null) {
                desc = group.getDescription();
            }
        }
        return desc;
    }
    
    @Override
    public AdministrativeDomain getSharedDomain(ContainerTeam team) throws WTException {
        
        if (!team.isShared()) {
            return null;
        }
        AdministrativeDomain domain = null;
        AdminDomainRef ref = getSharedDomainRef(team);
        
        if (ref != null) {
            domain = (AdministrativeDomain) ref.getObject();
        }
        
        return domain;
    }
    
    @Override
    public AdminDomainRef getSharedDomainRef(ContainerTeam team) throws WTException {
        
        if (!team.isShared()) {
            return null;
        }
        AdminDomainRef ref = null;
        
        QuerySpec querySpec = new QuerySpec();
        QueryResult qr = new QueryResult();
        
        // Only the domain id column is selected, so each row is an Object[] whose one value comes
        // back as a BigDecimal.
        int index = querySpec.addClassList(AdminDomainLink.class, false);
        querySpec.appendSelectAttribute("roleBObjectRef.key.id", index, false);
        SearchCondition searchCond = new SearchCondition(AdminDomainLink.class, "roleAObjectRef.key", "=",
                getOid(team));
        querySpec.appendWhere(searchCond, index);
        
        qr = PersistenceServerHelper.manager.query(querySpec);
        
        // With more than one link row, the reference from the last row read is returned; null when
        // the team has none.
        while (qr.hasMoreElements()) {
            Object[] select = (Object[]) qr.nextElement();
            long id = ((BigDecimal) select[0]).longValue();
            
            ref = AdminDomainRef
                    .newAdminDomainRef(ObjectIdentifier.newObjectIdentifier(AdministrativeDomain.class, id));
        }
        return ref;
    }
    
    @Override
    public void updateContainerTeam(ContainerTeam m) throws WTException {
        PersistenceHelper.manager.save(m);
    }
    
    @Override
    public ContainerTeam getSharedTeamByName(OrgContainer container, String teamName)
            throws WTException {
        QuerySpec spec = new QuerySpec();
        int idx = spec.appendClassList(ContainerTeam.class, true);
        
        int[] idxs = {idx};
        
        SearchCondition sc = new SearchCondition(ContainerTeam.class, "containerReference.key", "=", getOid(container));
        spec.appendWhere(sc, idxs);
        spec.appendAnd();
        sc = new SearchCondition(ContainerTeam.class, "shared", "TRUE");
        spec.appendWhere(sc, idxs);
        
        // Container and shared flag are filtered in the query, but the name is matched here,
        // case-sensitively. The first match is returned; null if none.
        QueryResult qr = query(spec);
        
        while (qr.hasMoreElements()) {
            Object[] selected = (Object[]) qr.nextElement();
            ContainerTeam team = (ContainerTeam) selected[0];
            
            if (teamName.equals(team.getName())) {
                return team;
            }
        }
        return null;
    }
}
