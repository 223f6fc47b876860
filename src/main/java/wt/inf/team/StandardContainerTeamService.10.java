package wt.inf.team;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardContainerTeamService extends StandardManager implements ContainerTeamServiceSvr,
        ContainerTeamService, Serializable {
    public static StandardContainerTeamService service;

    /**
     * Whether principals get their access through access policy rules instead
     * of the ad hoc permissions maintained here.
     */
    private static final boolean WTUSERS_USE_ACCESSPOLICYRULES;

    /**
     * Flag if container group should get ad hocs, or team members, and guests.
     * Only when not using access policy rules for users
     */
    private static final boolean USE_ALL_GROUP;

    /**
     * Read permission
     */
    private static final AccessPermissionSet READ_PERMISSION = new AccessPermissionSet(AccessPermission.READ);

    /**
     * Class logger.
     */
    private static final Logger LOGGER;

    /**
     * Both references are dereferenced here, so neither may be null. The call is forwarded through
     * ContainerTeamServerHelper.service rather than calling addAdHocsForWTOrg directly.
     */
    public static void _addAdHocsForConfirmedWTOrg(WTPrincipalReference pref,
    		ContainerTeamReference ctref) throws WTException {
    	ContainerTeamServerHelper.service.forwardToAddAdHocsForWTOrg((WTOrganization) pref.getObject(), (ContainerTeam) ctref.getObject());
    }

    @Override
    public void forwardToAddAdHocsForWTOrg(WTOrganization org, ContainerTeam team) throws WTException {
        addAdHocsForWTOrg(org, team);
    }

    /**
     * Adds the Ad Hoc permissions to the given wt organization based upon the
     * given team and given organization.
     * 
     * @param org
     *            The given organization.
     * @param team
     *            The given team.
     * @throws WTException
     *             When an exception occurs somewhere downstream of this.
     */
    private void addAdHocsForWTOrg(WTOrganization org, ContainerTeam team) throws WTException {
        // Precondition: the team's container must be an OrgContainer, otherwise this cast throws
        // before any transaction starts.
        OrgContainer orgCont = (OrgContainer) team.getContainerReference().getObject();

        Transaction trx = new Transaction();
        // The previous enforcement state is kept in baf and restored in finally, so a caller that
        // had enforcement off still has it off afterwards.
        boolean baf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            // With access policy rules in use, no ad hoc grants are added, but the empty
            // transaction is still started and committed.
            if (!WTUSERS_USE_ACCESSPOLICYRULES) {
                // The organization is inflated and then locked inside the transaction before its
                // permissions change. The update below writes this locked copy, not the org
                // argument.
                WTOrganization nOrg = (WTOrganization) ContainerTeamServerHelper
                        .lock((WTOrganization) OrganizationServicesHelper.manager.inflate(org));

                // We need to find the other groups that we need to add this
                // team to
                WTPrincipalReference teamMembersPr = WTPrincipalReference
                        .newWTPrincipalReference(service.findGroup(team, "otherGroups", "teamMembers"));
                WTPrincipalReference guestPr = WTPrincipalReference
                        .newWTPrincipalReference(service.findGroup(team, "otherGroups", "GUEST"));
                WTPrincipalReference orgAdminsPr = WTPrincipalReference.newWTPrincipalReference(orgCont.getAdministrators());

                // teamMembers and GUEST are granted read keyed by the team's oid. Org admins are
                // keyed by the container's oid, so removal must use the matching ids.
                AccessControlServerHelper.manager.addPermissions(nOrg, teamMembersPr, READ_PERMISSION,
                        AdHocAccessKey.WNC_CONTAINER, this.getOid(team).getId());
                AccessControlServerHelper.manager.addPermissions(nOrg, guestPr, READ_PERMISSION, AdHocAccessKey.WNC_CONTAINER,
                        this.getOid(team).getId());
                AccessControlServerHelper.manager.addPermissions(nOrg, orgAdminsPr, READ_PERMISSION, AdHocAccessKey.WNC_CONTAINER,
                        this.getOid(orgCont).getId());

                // The organization is written only after all three grants have been added, so a
                // failure before this point rolls all of them back together.
                PersistenceServerHelper.manager.update(nOrg, false);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("   addAdHocsForConfirmedUser: team= " + team.getName() + " WTOrg= " + nOrg.getName() + " "
                            + AccessControlHelper.manager.showPermissions(nOrg));
                }
            }

            trx.commit();
            // Clearing trx marks the commit as done, so the finally block rolls back only when an
            // exception left the transaction open. Access enforcement is restored to its previous
            // value in every case.
            trx = null;

        } finally {
            SessionServerHelper.manager.setAccessEnforced(baf);
            if (trx != null) {
                trx.rollback();
            }
        }

    }

    /**
     * Determine whether a group is "virtually empty": either truly empty, or
     * its only remaining members are disabled or internal principals.
     * 
     * @param group
     *            input the group to test for in-active status
     * @param deletedMembers
     *            the users to ignore
     * @return true if it is virtually empty, false otherwise
     * @throws WTException
     *             wraps other exceptions
     */
    private boolean isVirtuallyEmpty(WTGroup group, WTHashSet deletedMembers) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> isVirtuallyEmpty: " + group.getName());
        }
        // return true if truly empty
        boolean result = true;
        // Members are copied into a new set so that removeAll below never touches the group
        // itself. Example: members {a (disabled), b}, deletedMembers {b} gives {a}, which is
        // disabled, so the result is true. An empty group is also true.
        HashSet members = new HashSet(Collections.list(group.members()));
        if (!members.isEmpty()) {
            members.removeAll(deletedMembers);
            for (Iterator iterator = members.iterator(); iterator.hasNext();) {
                WTPrincipal member = (WTPrincipal) iterator.next();
                // A single enabled, non-internal member left after the exclusions is enough to
                // make the group not virtually empty.
                if (!member.isDisabled() && !member.isInternal()) {
                    // member is not disabled and not internal, so group not
                    // virtually empty
                    result = false;
                    break;
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> isVirtuallyEmpty - OUT, result = " + result);
        }
        return result;
    }

    /**
     * Determine whether a group is "virtually empty": either truly empty or
     * contains only an inactive member.
     * 
     * @param group
     *            input the group to test for in-active status
     * @param user
     *            the inactive user to ignore (may be null)
     * @return true if it is virtually empty, false otherwise
     * @throws WTException
     *             wraps other exceptions
     */
    private boolean isVirtuallyEmpty(WTGroup group, WTUser user) throws WTException {
        WTHashSet deletedMembers = new WTHashSet();
        // A null user gives an empty exclusion set, so only disabled and internal members are
        // ignored.
        if (user != null) {
            deletedMembers.add(user);
        }
        return isVirtuallyEmpty(group, deletedMembers);
    }

    /**
     * This removes a set of users from a set of Orgs (groups). It takes a Map
     * of the group to the users that need to be removed. It also takes a list
     * of ContainerTeamManaged objects that were modified here.
     * 
     * @param usersFromOrgs --
     *            Map of the groups to the set of users to remove.
     * @param orgsFromGroups --
     *            Map of the groups to the organizations.
     * @param teamManagedObjs --
     *            List of the managed objects that will be modified.
     * @param team --
     *            The team the groups belong to.
     * @throws WTException --
     *             When a WTException is encountered.
     */
    private void removeUsersFromOrgGroups(Map usersFromOrgs, Map orgsFromGroups, List teamManagedObjs, ContainerTeam team)
            throws WTException {
        for (Iterator groupIter = usersFromOrgs.keySet().iterator(); groupIter.hasNext();) {
            WTGroup group = (WTGroup) groupIter.next();
            WTHashSet userSet = (WTHashSet) usersFromOrgs.get(group);
            // Groups whose user set is empty are skipped entirely. They are neither checked nor
            // deleted.
            if (userSet.size() > 0) {
                WTPrincipal[] users = new WTPrincipal[userSet.size()];
                Iterator userIter = userSet.persistableIterator();
                for (int i = 0; userIter.hasNext(); i++) {
                    WTPrincipal curUser = (WTPrincipal) userIter.next();
                    users[i] = curUser;
                }

                OrganizationServicesHelper.manager.removeMembers(group, users);
                WTOrganization wtOrg = (WTOrganization) orgsFromGroups.get(group);
                // Group deletion, ad hoc removal and the veto event share one transaction, so a
                // veto rolls back the deletion as well.
                if (group != null && !group.members().hasMoreElements()) {
                    Transaction trx = new Transaction();
                    try {
                        trx.start();

                        // delete the group
                        DirectoryHelperSvr.delete(group);

                        // Perform any ad hoc removals that need to happen with
                        // this removal of the group
                        for (int i = 0; i < teamManagedObjs.size() && wtOrg != null; i++) {
                            removeAdHocsForConfirmedOrg(wtOrg, (ContainerTeamManaged) teamManagedObjs.get(i));
                        }

                        // If no teammanaged objects for this function, just
                        // remove the ad hocs for the team
                        if (teamManagedObjs.size() == 0 && team.isShared()) {
                            removeAdHocsForConfirmedOrg(wtOrg, team);
                        }

                        try {
                            dispatchVetoableMultiObjectEvent(teamManagedObjs, "DELETE_CONTEXT_TEAM_GROUP",
                                    team, group);
                        } catch (WTPropertyVetoException e) {
                            // Wrapping the veto as a WTException lets it propagate past commit, so
                            // the finally block rolls the transaction back.
                            throw new WTException(e);
                        }

                        trx.commit();
                        trx = null;
                    } finally {
                        if (trx != null) {
                            trx.rollback();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the given user for a specific group in the Org. If that is the
     * last instance that that group is used for then remove the ad hoc
     * permissions. This will also remove the User from any reserve groups
     * 
     * @param user
     *            --
     *            The user to remove.
     * @param org
     *            --
     *            The Organization to remove the user from.
     * @param managedObj
     *            --
     *            The managed object
     * @param group
     *            --
     *            The group to remove the User from.
     * @throws WTException --
     *             When a WTException is encountered.
     */
    private void removeUserFromOrgGroup(WTUser user, WTOrganization org, ContainerTeamManaged managedObj, WTGroup group)
            throws WTException {

        if (group != null) {
            DirectoryHelperSvr.removeMember(group, user);
        }

        if (group != null && !OrganizationServicesHelper.manager.isMember(group, user)) {
            // Reserve-group cleanup runs only once the user is confirmed to be no longer a member
            // of group. Only the first principal found under "INVITED" is treated as the reserve
            // group, and it is cast to WTGroup.
            DirectoryHelperSvr.removeMember(group, user);

            // Determine if user is in a reserve org and removed them from that
            // group too
            ObjectVector allPrincipals = new ObjectVector();
            ContainerTeam curContext = (ContainerTeam) managedObj.getContainerTeamReference().getObject();

            findContainerTeamPrincipals(curContext.getRolePrincipalMap(), "INVITED", allPrincipals, false);
            Enumeration itr = allPrincipals.elements();
            if (itr.hasMoreElements()) {
                WTGroup reserveOrg = (WTGroup) itr.nextElement();
                DirectoryHelperSvr.removeMember(reserveOrg, user);
            }
        }

        // The group is deleted once it has no members left. Ad hocs are removed only when an
        // organization was given.
        if (group != null && !group.members().hasMoreElements()) {
            // delete the group
            DirectoryHelperSvr.delete(group);

            if (org != null) {
                // Removed the ad hoc permissions for the group since it's empty
                removeAdHocsForConfirmedOrg(org, managedObj);
            }
        }
    }

    /**
     * Removes the ad hoc permissions of the given user for the team. The team
     * could be either shared or exclusive depending on the nature of the
     * Persistable.
     * 
     * @param user
     *            --
     *            The user to remove ad hos for
     * @param persistable
     *            --
     *            The persistable to remove the ad hoc permissions for
     * @throws WTException --
     *             When a WTException is encountered
     */
    private void removeAdHocsForUser(WTUser user, Persistable persistable) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> removeAdHocsForUser: Persistable = " + persistable.getPersistInfo() + ", user: " + user.getName());
        }

        // A single user is wrapped in a collection so that the shared collection-based removal
        // path is used.
        WTHashSet users = new WTHashSet(2);
        users.add(user);

        removeAdHocsForUsers(users, persistable);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   removeAdHocsForUser: Persistable = " + persistable.getPersistInfo() + " WTUser= "
                    + user.getName() + " " + AccessControlHelper.manager.showPermissions(user));
        }
    }

    /**
     * Removes the ad hoc permissions for the team. The team could be either
     * shared or exclusive depending on the nature of the Persistable.
     * 
     * @param curPrNotToRemove
     *            --
     *            The principals to remove the ad hoc permissions from
     * @param persistable
     *            --
     *            The persistable to remove the ad hoc permissions for
     * @throws WTException --
     *             When a WTException is encountered
     */
    private void removeAdHocsForUsers(WTCollection curPrNotToRemove, Persistable persistable) throws WTException {
        if (!(persistable instanceof ContainerTeamManaged) && !(persistable instanceof ContainerTeam))
            return;

        // A null or empty collection returns before any transaction starts.
        if (curPrNotToRemove == null || curPrNotToRemove.isEmpty())
            return;

        long id = 0;
        if (persistable instanceof ContainerTeamManaged) {
            // A managed object with a shared team loses the grants for that team and for every
            // container of the team. Without a shared team, only the grants keyed by the object's
            // own id are removed.
            ContainerTeam team = getContainerTeam((ContainerTeamManaged) persistable, true);

            if (team != null) {
                removeAdHocsForUsers(curPrNotToRemove, team, getOid(team).getId());

                List divLst = findContainersForTeam(team);

                for (Iterator divItr = divLst.iterator(); divItr.hasNext();) {
                    Object curObj = divItr.next();
                    id = (getOid(curObj)).getId();

                    removeAdHocsForUsers(curPrNotToRemove, (ContainerTeamManaged) curObj, id);
                }
            } else {
                id = (getOid(persistable)).getId();
                removeAdHocsForUsers(curPrNotToRemove, persistable, id);
            }
        } else if (persistable instanceof ContainerTeam) {

            ContainerTeam team = (ContainerTeam) persistable;

            if (team.isShared()) {
                removeAdHocsForUsers(curPrNotToRemove, team, getOid(team).getId());

                List divLst = findContainersForTeam(team);

                for (Iterator divItr = divLst.iterator(); divItr.hasNext();) {
                    Object curObj = divItr.next();
                    id = (getOid(curObj)).getId();

                    removeAdHocsForUsers(curPrNotToRemove, (ContainerTeamManaged) curObj, id);
                }
            } else {
                // The container of the object to remove the ad hoc permissions
                // from
                ContainerTeamManaged tmManaged = (ContainerTeamManaged) findContainersForTeam(team).get(0);
                id = (getOid(tmManaged)).getId();

                removeAdHocsForUsers(curPrNotToRemove, tmManaged, id);

                // If the managed object that this team is attached to has a
                // shared team, remove those ad hoc permissions
                ContainerTeam manTeam = getContainerTeam(tmManaged, true);
                if (manTeam != null) {
                    removeAdHocsForUsers(curPrNotToRemove, manTeam, getOid(manTeam).getId());
                }
            }
        }
    }

    /**
     * Removes the ad hoc permissions for the given persistable and id
     * 
     * @param curPrNotToRemove
     *            --
     *            The principals to remove the ad hoc permissions from.
     * @param persistable
     *            --
     *            The persistable to remove ad hoc permissions for
     * @param id
     *            --
     *            The id of the persistable
     * @throws WTException --
     *             When a WTException is encountered
     */
    private void removeAdHocsForUsers(WTCollection curPrNotToRemove, Persistable persistable, long id) throws WTException {
        Transaction trx = new Transaction();
        boolean baf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            if (!WTUSERS_USE_ACCESSPOLICYRULES && curPrNotToRemove != null) {
                // Principals are refreshed with a lock so that permission removal and the update
                // below work on current, locked rows within this transaction.
                RefreshSpec refSpec = new RefreshSpec();
                try {
                    refSpec.setLock(true);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                CollectionsHelper.manager.refresh(curPrNotToRemove, refSpec);
                // With USE_ALL_GROUP set, only the ALL group's read grant is removed. Otherwise
                // teamMembers, GUEST and the org administrators are each handled separately.
                if (USE_ALL_GROUP) {
                    WTPrincipalReference allMembersPr = null;
                    if (persistable instanceof ContainerTeamManaged) {
                        allMembersPr = WTPrincipalReference
                                .newWTPrincipalReference(findContainerTeamGroup((ContainerTeamManaged) persistable,
                                        "otherGroups", "ALL"));
                    } else if (persistable instanceof ContainerTeam) {
                        allMembersPr = WTPrincipalReference.newWTPrincipalReference(
                                findContainerTeamGroup((ContainerTeam) persistable, "otherGroups", "ALL"));
                    }
                    AccessControlServerHelper.manager.removePermission(curPrNotToRemove, allMembersPr, AccessPermission.READ,
                            AdHocAccessKey.WNC_CONTAINER, id);
                } else {

                    WTPrincipalReference teamMembersPr = null;
                    WTPrincipalReference guestPr = null;
                    WTPrincipalReference orgAdminPr = null;
                    if (persistable instanceof ContainerTeamManaged) {
                        teamMembersPr = WTPrincipalReference
                                .newWTPrincipalReference(findContainerTeamGroup((ContainerTeamManaged) persistable,
                                        "otherGroups", "teamMembers"));
                        guestPr = WTPrincipalReference
                                .newWTPrincipalReference(findContainerTeamGroup((ContainerTeamManaged) persistable,
                                        "otherGroups", "GUEST"));
                        orgAdminPr = WTPrincipalReference.newWTPrincipalReference(
                                WTContainerHelper.service.getOrgContainer((ContainerTeamManaged) persistable)
                                        .getAdministrators());
                    } else if (persistable instanceof ContainerTeam) {
                        teamMembersPr = WTPrincipalReference.newWTPrincipalReference(
                                findContainerTeamGroup((ContainerTeam) persistable, "otherGroups", "teamMembers"));
                        guestPr = WTPrincipalReference.newWTPrincipalReference(
                                findContainerTeamGroup((ContainerTeam) persistable, "otherGroups", "GUEST"));
                        orgAdminPr = WTPrincipalReference.newWTPrincipalReference(
                                WTContainerHelper.service.getOrgContainer((ContainerTeam) persistable).getAdministrators());
                    }

                    AccessControlServerHelper.manager.removePermission(curPrNotToRemove, teamMembersPr, AccessPermission.READ,
                            AdHocAccessKey.WNC_CONTAINER, id);
                    AccessControlServerHelper.manager.removePermission(curPrNotToRemove, guestPr, AccessPermission.READ,
                            AdHocAccessKey.WNC_CONTAINER, id);

                    // This needs to get chunked since there could be a lot of
                    // users in an org
                    removePermissionsChunked(curPrNotToRemove, orgAdminPr, AccessPermission.READ, AdHocAccessKey.WNC_CONTAINER, id);
                }

                // Need to make sure to update principals when updating
                trx.getLocalMap().put(OrganizationServicesHelper.PRINCIPALS_UPDATED_FOR_ADHOCS, Boolean.TRUE);
                // update all users
                PersistenceServerHelper.manager.update(curPrNotToRemove, false);

            }

            trx.commit();
            trx = null;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(baf);
            if (trx != null) {
                trx.rollback();
            }
        }

        // Logging runs after the transaction and shows every principal in the collection, whether
        // or not any permission was actually changed.
        if (LOGGER.isDebugEnabled()) {
            // Cover bases regardless of whether principals were updated or not
            // show them all whether or not they were updated
            for (Iterator it = curPrNotToRemove.persistableIterator(); it.hasNext();) {
                showPermissions((WTPrincipal) it.next());
            }
        }
    }

    /**
     * Removes the ad hoc permissions for the team. The team could be either
     * shared or exclusive depending on the nature of the Persistable.
     * 
     * @param org
     *            --
     *            The org to remove the ad hoc permissions for
     * @param persistable
     *            --
     *            The Persistable to remove the ad hoc permissions for
     * @throws WTException --
     *             When a WTException is encountered
     */
    private void removeAdHocsForConfirmedOrg(WTOrganization org, Persistable persistable) throws WTException {
        // Debug logging reads persistable and org before the type check below, so both must be
        // non-null when debug is enabled.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> removeAdHocsForConfirmedOrg: Persistable = " + persistable.getPersistInfo() + ", org: "
                    + org.getName());
        }

        if (!(persistable instanceof ContainerTeamManaged) && !(persistable instanceof ContainerTeam))
            return;

        long teamId = 0;
        long cntId = 0;
        if (persistable instanceof ContainerTeamManaged) {
            // only remove the ad hocs for managed object teams for the managed
            // object membership
            ContainerTeam team = getContainerTeam((ContainerTeamManaged) persistable, false);
            ContainerTeam manTeam = getContainerTeam((ContainerTeamManaged) persistable, true);

            if (team != null) {

                removeAdHocsForConfirmedOrg(org, team, getOid(team).getId(), getOid(team.getContainerReference()).getId());

            }

            if (manTeam != null) {
                // If the managed object that this team is attached to has a
                // shared team, remove those ad hoc permissions
                removeAdHocsForConfirmedOrg(org, manTeam, getOid(manTeam).getId(), getOid(manTeam.getContainerReference()).getId());
            }

        } else if (persistable instanceof ContainerTeam) {

            ContainerTeam team = (ContainerTeam) persistable;

            if (team.isShared()) {
                removeAdHocsForConfirmedOrg(org, team, getOid(team).getId(), getOid(team.getContainerReference()).getId());

                List divLst = findContainersForTeam(team);
                // Each container's own (non-shared) team is cleaned, which limits removal to where
                // the org is part of the team membership.
                for (Iterator divItr = divLst.iterator(); divItr.hasNext();) {
                    // only remove the ad hoc permissions for where the org is
                    // part of the team membership and not where it is part of
                    // the managed object membership
                    ContainerTeamManaged curObj = (ContainerTeamManaged) divItr.next();
                    ContainerTeam manObjTeam = getContainerTeam(curObj, false);
                    if (manObjTeam != null) {
                        removeAdHocsForConfirmedOrg(org, manObjTeam, getOid(manObjTeam).getId(),
                                getOid(manObjTeam.getContainerReference()).getId());
                    }
                }
            } else {
                // The container of the object to remove the ad hoc permissions
                // from
                removeAdHocsForConfirmedOrg(org, team, getOid(team).getId(), getOid(team.getContainerReference()).getId());

                // If the managed object that this team is attached to has a
                // shared team, remove those ad hoc permissions
                ContainerTeam manTeam = getContainerTeam((ContainerTeamManaged) findContainersForTeam(team).get(0), true);
                if (manTeam != null) {
                    removeAdHocsForConfirmedOrg(org, manTeam, getOid(manTeam).getId(), getOid(manTeam.getContainerReference()).getId());
                }
            }
        }
    }

    /**
     * Removes the Ad Hoc permissions from the given Org.
     * 
     * @param org
     *            The organization to remove the permissions from.
     * @param team
     *            The team to remove the ad hocs for.
     * @param id
     *            The id of the team.
     * @param cntrId
     *            The id of the container
     * @throws WTException
     *             When any exception occurs somewhere downstream.
     */
    private void removeAdHocsForConfirmedOrg(WTOrganization org, ContainerTeam team, long id, long cntrId) throws WTException {
        Transaction trx = new Transaction();
        boolean baf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            if (!WTUSERS_USE_ACCESSPOLICYRULES) {
                // Inflated and locked inside the transaction, as in addAdHocsForWTOrg. The locked
                // copy is the one updated.
                WTOrganization nOrg = (WTOrganization) ContainerTeamServerHelper
                        .lock((WTOrganization) OrganizationServicesHelper.manager.inflate(org));

                if (USE_ALL_GROUP) {
                    WTPrincipalReference allMembersPr = WTPrincipalReference
                            .newWTPrincipalReference(findContainerTeamGroup(team, "otherGroups", "ALL"));

                    AccessControlServerHelper.manager.removePermissions(nOrg, allMembersPr, READ_PERMISSION,
                            AdHocAccessKey.WNC_CONTAINER, id);
                } else {
                    WTPrincipalReference teamMembersPr = WTPrincipalReference
                            .newWTPrincipalReference(findContainerTeamGroup(team, "otherGroups", "teamMembers"));
                    WTPrincipalReference guestPr = WTPrincipalReference
                            .newWTPrincipalReference(findContainerTeamGroup(team, "otherGroups", "GUEST"));
                    WTPrincipalReference orgAdminsPr = WTPrincipalReference
                            .newWTPrincipalReference(WTContainerHelper.service.getOrgContainer(team).getAdministrators());

                    AccessControlServerHelper.manager.removePermissions(nOrg, teamMembersPr, READ_PERMISSION,
                            AdHocAccessKey.WNC_CONTAINER, id);
                    AccessControlServerHelper.manager.removePermissions(nOrg, guestPr, READ_PERMISSION,
                            AdHocAccessKey.WNC_CONTAINER, id);
                    // Org administrators' read grant is keyed by the container id (cntrId), while
                    // teamMembers and GUEST are keyed by the team id. This mirrors
                    // addAdHocsForWTOrg, which grants admins under the oid of the team's
                    // OrgContainer.
                    AccessControlServerHelper.manager.removePermissions(nOrg, orgAdminsPr, READ_PERMISSION,
                            AdHocAccessKey.WNC_CONTAINER, cntrId);
                }

                // The organization is written once, after all removals, inside the same
                // transaction as the lock.
                PersistenceServerHelper.manager.update(nOrg, false);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("   removeAdHocsForConfirmedOrg: Team = " + team.getPersistInfo() + " WTOrg= " + nOrg.getName()
                            + " " + AccessControlHelper.manager.showPermissions(nOrg));
                }
            }

            trx.commit();
            trx = null;

        } finally {
            SessionServerHelper.manager.setAccessEnforced(baf);
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * This method removes ad-hocs a set of external to Windchill Container
     * Groups for the team members and guests, or for the ALL group
     * 
     * @param groups
     *            --
     *            Set of groups to remove ad hoc permissions for
     * @param team
     *            --
     *            The team to remove ad hoc permissions for
     * @throws WTException --
     *             When a WTException is encountered
     */
    private void removeAdHocsForGroups(WTHashSet groups, ContainerTeam team) throws WTException {

        WTHashSet externalGroupSet = new WTHashSet(groups.size());
        Iterator itr = groups.persistableIterator();
        while (itr.hasNext()) {
            WTGroup gp = (WTGroup) itr.next();
            // updateGroup is false, so no group is written per iteration. All locked copies are
            // persisted together by the single modify call below, and null results are left out of
            // that batch.
            gp = removeAdHocsForExternalGroup(gp, team, false);
            if (gp != null) {
                externalGroupSet.add(gp);
            }
        }
        PersistenceHelper.manager.modify(externalGroupSet);
    }

    /**
     * This method removes ad-hocs a set of external to Windchill Container
     * Groups for the team members and guests, or for the ALL group
     * 
     * @param group
     *            --
     *            The group to remove ad hoc permissions for
     * @param persistable
     *            --
     *            The persistable to remove ad hoc permissions for
     * @param updateGroup
     *            --
     *            Indicates whether the group needs to be updated or not.
     * @return a group with the removed ad hoc permissions
     * @throws WTException --
     *             When a WTException is encountered
     */
    private WTGroup removeAdHocsForExternalGroup(WTGroup group, Persistable persistable, boolean updateGroup) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> removeAdHocsForExternalGroup: Persistable = " + persistable.getPersistInfo() + ", group: "
                    + group.getName());
        }

        if (!(persistable instanceof ContainerTeamManaged) && !(persistable instanceof ContainerTeam))
            return null;

        // The id follows the same rules as the other removals: a managed object uses its own oid,
        // a shared team uses the team oid, and an exclusive team uses its first container's oid.
        // The id is computed before the transaction starts.
        long id = 0;
        if (persistable instanceof ContainerTeamManaged) {
            id = (this.getOid(persistable)).getId();
        } else if (persistable instanceof ContainerTeam) {
            ContainerTeam team = (ContainerTeam) persistable;

            if (team.isShared()) {
                // Shared teams key their grants by the team's own oid.
                id = (this.getOid(team)).getId();
            } else {
                // The container of the object to remove the ad hoc permissions
                // from
                ContainerTeamManaged tmManaged = (ContainerTeamManaged) findContainersForTeam(team).get(0);
                id = (this.getOid(tmManaged)).getId();
            }
        }

        Transaction trx = new Transaction();
        boolean baf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            if (!WTUSERS_USE_ACCESSPOLICYRULES) {
                // The group is replaced by an inflated, locked copy, and that copy is what gets
                // returned. Callers that persist the result, such as removeAdHocsForGroups, must
                // use the returned object rather than their original reference. When
                // WTUSERS_USE_ACCESSPOLICYRULES is set, the input group comes back untouched.
                group = (WTGroup) ContainerTeamServerHelper.lock((WTGroup) OrganizationServicesHelper.manager.inflate(group));

                if (USE_ALL_GROUP) {
                    WTPrincipalReference allMembersPr = null;
                    if (persistable instanceof ContainerTeamManaged) {
                        allMembersPr = WTPrincipalReference
                                .newWTPrincipalReference(findContainerTeamGroup((ContainerTeamManaged) persistable,
                                        "otherGroups", "ALL"));
                    } else if (persistable instanceof ContainerTeam) {
                        allMembersPr = WTPrincipalReference
                                .newWTPrincipalReference(findContainerTeamGroup((ContainerTeam) persistable, "otherGroups", "ALL"));
                    }

                    AccessControlServerHelper.manager.removePermissions(group, allMembersPr, READ_PERMISSION,
                            AdHocAccessKey.WNC_CONTAINER, id);
                } else {

                    WTPrincipalReference teamMembersPr = null;
                    WTPrincipalReference guestPr = null;
                    // Unlike the organization and user removals, org administrators are not
                    // touched for external groups. Only teamMembers and GUEST, or the ALL group,
                    // lose their read grant.
                    if (persistable instanceof ContainerTeamManaged) {
                        teamMembersPr = WTPrincipalReference
                                .newWTPrincipalReference(findContainerTeamGroup((ContainerTeamManaged) persistable,
                                        "otherGroups", "teamMembers"));
                        guestPr = WTPrincipalReference
                                .newWTPrincipalReference(findContainerTeamGroup((ContainerTeamManaged) persistable,
                                        "otherGroups", "GUEST"));
                    } else if (persistable instanceof ContainerTeam) {
                        teamMembersPr = WTPrincipalReference.newWTPrincipalReference(
                                findContainerTeamGroup((ContainerTeam) persistable, "otherGroups", "teamMembers"));
                        guestPr = WTPrincipalReference.newWTPrincipalReference(
                                findContainerTeamGroup((ContainerTeam) persistable, "otherGroups", "GUEST"));
                    }

                    AccessControlServerHelper.manager.removePermissions(group, teamMembersPr, READ_PERMISSION,
                            AdHocAccessKey.WNC_CONTAINER, id);
                    AccessControlServerHelper.manager.removePermissions(group, guestPr, READ_PERMISSION,
                            AdHocAccessKey.WNC_CONTAINER, id);
                }

                // When false, persisting the group is left to the caller, which receives the
                // modified copy as the return value.
                if (updateGroup) {
                    PersistenceHelper.manager.modify(group);
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("   removeAdHocsForExternalGroup: Persistable = " + persistable.getPersistInfo() + " WTGroup= "
                            + group.getName() + " " + AccessControlHelper.manager.showPermissions(group));
                }
            }

            trx.commit();
            // Same commit-then-null pattern: rollback happens only if commit was never reached,
            // and access enforcement is always restored.
            trx = null;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(baf);
            if (trx != null) {
                trx.rollback();
            }
        }
        return group;
    }
}
