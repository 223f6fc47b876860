package wt.inf.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.folder.Cabinet;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.lifecycle.State;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Implementation of the {@code wt.inf.team.ContainerTeamService} for managing
 * containers or objects that are managed by containers teams (ContainerTeamManaged).
 * <p>
 */

public class StandardContainerTeamService extends StandardManager implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {

    static private final AccessPermissionSet ALL_PERMISSION = new AccessPermissionSet(AccessPermission.ALL);
    static private final AccessPermissionSet ALL_PERMISSION_SET = new AccessPermissionSet();
    static private final AccessPermissionSet READ_PERMISSION_SET = new AccessPermissionSet();
    static private final AccessPermissionSet READ_MODIFY_PERMISSION_SET = new AccessPermissionSet();
    static private final AccessPermissionSet ADMIN_PERMISSION_SET = new AccessPermissionSet();

    public WTContainer initializeInternalGroups(WTContainer container, ContainerTeamReference teamRef) throws WTException {
        ContainerTeam team = (ContainerTeam) (teamRef.getObject());

        try {
            WTGroup tempGroup = WTGroup.newWTGroup("teamMembers");
            if (!team.isShared()) {
                tempGroup.setDescription(getGroupDescription("teamMembers", container));
            }

            WTGroup tmGroup = DirectoryHelperSvr.saveInternalGroup(tempGroup, container);
            // Each role is first resolved as a dynamic enumeration in the container's context.
            // When that returns null, it falls back to Role.toRole with the same key.
            Role role = (Role)DynamicEnumerationHelper.getEnumeratedType(container , "wt.project.Role", "teamMembers" );
            if (role == null) {
                Role rl = role;
                role = Role.toRole("teamMembers");
            }

            TeamHelper.service.addRolePrincipalMap(role, tmGroup, team);
            WTGroup tempGroupInv = WTGroup.newWTGroup("INVITED");
            WTGroup tmGroupInv = DirectoryHelperSvr.saveInternalGroup(tempGroupInv, container);

            role = (Role)DynamicEnumerationHelper.getEnumeratedType(container , "wt.project.Role", "INVITED");
            if (role == null) {
                Role rl = role;
                role = Role.toRole("INVITED");
            }

            TeamHelper.service.addRolePrincipalMap(role, tmGroupInv, team);
            WTGroup tmGroupOrgs = null;
            if (ContainerTeamHelper.useOrgGroups()) {
                tmGroupOrgs = DirectoryHelperSvr.saveInternalGroup(WTGroup.newWTGroup("orgs"), container);
                Role roleOrgs = (Role)DynamicEnumerationHelper.getEnumeratedType(container , "wt.project.Role", "orgs");
                if (roleOrgs == null) {
                    Role rl = roleOrgs;
                    roleOrgs = Role.toRole("orgs");
                }
                TeamHelper.service.addRolePrincipalMap(roleOrgs, tmGroupOrgs, team);
            }

            WTGroup tempGroupGuest = WTGroup.newWTGroup("GUEST");
            if (!team.isShared()) {
                tempGroupGuest.setDescription(getGroupDescription("GUEST", container));
            } else {
                // A shared team's guest group gets a fixed localized description instead of one
                // derived from the container.
                String message = WTMessage.getLocalizedMessage("wt.inf.team.teamResource", "92", null);
                tempGroupGuest.setDescription(message);
            }
            WTGroup tmGroupGuest = DirectoryHelperSvr.saveInternalGroup(tempGroupGuest, container);

            role = (Role)DynamicEnumerationHelper.getEnumeratedType(container, "wt.project.Role", "GUEST");
            if (role == null) {
                Role rl = role;
                role = Role.toRole("GUEST");
            }

            TeamHelper.service.addRolePrincipalMap(role, tmGroupGuest, team);
            WTGroup tempGroupRG = WTGroup.newWTGroup("roleGroups");
            if (!team.isShared()) {
                tempGroupRG.setDescription(getGroupDescription("roleGroups", container));
            }
            WTGroup rgGroup = DirectoryHelperSvr.saveInternalGroup(tempGroupRG, container);

            role = (Role)DynamicEnumerationHelper.getEnumeratedType(container, "wt.project.Role", "roleGroups");
            if (role == null) {
                Role rl = role;
                role = Role.toRole("roleGroups");
            }

            TeamHelper.service.addRolePrincipalMap(role, rgGroup, team);

            // The team members group joins roleGroups only for shared teams or containers already
            // in the RUNNING state.
            if (team.isShared() || ((ContainerTeamManaged) container).getContainerTeamManagedInfo().getState().equals(ContainerTeamManagedState.RUNNING)) {
                DirectoryHelperSvr.addMember(tmGroup, rgGroup);
            }

            // For a shared team on an organization container, team members are nested in the
            // organization's all-participating-members group, so they count as participants.
            if (team.isShared() && (container instanceof OrgContainer)) {
                WTGroup orgGroup = WTContainerHelper.service.getAllParticipatingMembersGroup((OrgContainer) container);
                DirectoryHelperSvr.addMember(orgGroup, tmGroup);
            }

            // Only shared teams put ad hoc guest and team-member permissions on their internal
            // groups.
            if (team.isShared()) {
                WTPrincipalReference guestRef = WTPrincipalReference.newWTPrincipalReference(tmGroupGuest);
                WTPrincipalReference teamMembersRef = WTPrincipalReference.newWTPrincipalReference(tmGroup);
                applyAdHocPermissionsToGroup(tmGroup, guestRef, teamMembersRef);
                applyAdHocPermissionsToGroup(tmGroupInv, guestRef, teamMembersRef);
                applyAdHocPermissionsToGroup(tmGroupGuest, guestRef, teamMembersRef);
                applyAdHocPermissionsToGroup(rgGroup, guestRef, teamMembersRef);
                if (ContainerTeamHelper.useOrgGroups()) {
                    // tmGroupOrgs is non-null only when useOrgGroups() held at creation. Both
                    // checks must agree, or a null group would be passed here.
                    applyAdHocPermissionsToGroup(tmGroupOrgs, guestRef, teamMembersRef);
                }
            }

            if (!team.isShared()) {
                // Deflating drops the cached team, so getObject reloads it with the role-principal
                // maps added above before the team is associated with the shared team and receives
                // the pendingUsers map.
                teamRef.deflate();
                team = (ContainerTeam) teamRef.getObject();
                Vector vect = new Vector();
                vect.add(container);

                associateSharedAndLocalTeam(vect);
            }

            // pendingUsers exists only for non-shared Project2 teams. isJoined looks it up for
            // every Project2 that has a team.
            if (container instanceof Project2 && !team.isShared()) {
                WTGroup tempGroupPendingUsers = WTGroup.newWTGroup("pendingUsers");
                DirectoryHelperSvr.createInternalGroup(tempGroupPendingUsers, container);

                role = (Role)DynamicEnumerationHelper.getEnumeratedType(container, "wt.project.Role", "pendingUsers");
                if (role == null) {
                    role = Role.toRole("pendingUsers");
                }

                TeamHelper.service.addRolePrincipalMap(role, tempGroupPendingUsers, team);
            }
        } catch (WTPropertyVetoException wtpve) {
            wtpve.printStackTrace();
        }
        // teamRef is left without a cached object, so a caller's next getObject reloads the team
        // and sees the groups created here.
        teamRef.deflate();

        return container;
    }

    public WTContainer initializeRequiredSystemUsers(ContainerTeamManaged container, boolean skipAccessSetup) throws WTException {
        ContainerTeamReference publicRef = container.getContainerTeamReference();
        ContainerTeamReference sharedRef = container.getSharedTeamReference();

        ContainerTeam publicTeam = null;
        ContainerTeam sharedTeam = null;
        WTGroup publicAdministrators = null;
        WTGroup sharedAdministrators = null;

        // If the container team is available add the container administrator to the team administrators group.
        if (publicRef != null) {
            initializeInternalGroups(container, publicRef);
            publicTeam = (ContainerTeam) publicRef.getObject();
            Role adminRole = WTContainerHelper.getAdminRole(container.getClass());

            publicAdministrators = container.getAdministrators();

            // If the container's administrators group already carries the admin role name, it is
            // nested into roleGroups and teamMembers unless it is already there. Otherwise the
            // admin role group is created or fetched under the public team's roleGroups.
            if (publicAdministrators != null && publicAdministrators.getName().equalsIgnoreCase(adminRole.toString())) {
                if (findGroup(publicTeam, "roleGroups", publicAdministrators.getName()) == null) {
                    WTGroup rglist = findGroup(publicTeam, null, "roleGroups");
                    DirectoryHelperSvr.addMember(rglist, publicAdministrators);
                }
                if (findGroup(publicTeam, "teamMembers", publicAdministrators.getName()) == null) {
                    WTGroup tmlist = findGroup(publicTeam, "teamMembers", "teamMembers");
                    DirectoryHelperSvr.addMember(tmlist, publicAdministrators);
                }
            } else {
                publicAdministrators = createAndOrGetGroup(publicTeam, "roleGroups", adminRole.toString());
            }

            // This runs on both branches, so an administrators group obtained from
            // createAndOrGetGroup also ends up in teamMembers.
            WTGroup list = findContainerTeamGroup(publicTeam, "teamMembers", "teamMembers");
            DirectoryHelperSvr.addMember(list, publicAdministrators);

            if (!skipAccessSetup) {
                boolean checkAccess = false;
                boolean permissionsAdded = false;
                // Access enforcement is switched on only for the hasAccess check, so the result
                // reflects the session user's real rights even when the caller runs with
                // enforcement off. The finally block restores the caller's mode before any changes
                // are made.
                boolean origRestrictedEnforced = SessionServerHelper.manager.setAccessEnforced(true);

                try {
                    // checkAccess is true when the session user lacks ALL on the container. In
                    // that case the user gets a temporary ad hoc ALL grant under WNC_CONTAINER so
                    // the role and group changes below can run.
                    checkAccess = !AccessControlHelper.manager.hasAccess(container, AccessPermission.ALL);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(origRestrictedEnforced);
                }

                try {
                    if (checkAccess) {
                        AccessControlServerHelper.manager.addPermissions(container, SessionHelper.manager.getPrincipalReference(), ALL_PERMISSION, AdHocAccessKey.WNC_CONTAINER);
                        permissionsAdded = true;
                    }
                    WTPrincipal currentUser = SessionHelper.getPrincipal();
                    addMember(publicTeam, adminRole, currentUser);
                    WTGroup group = findContainerTeamGroup(container, "pendingUsers", "pendingUsers");
                    if (group != null) {
                        DirectoryHelperSvr.removeMember(group, currentUser);
                    }
                } finally {
                    // The grant is removed only when this call added it, so ad hoc permissions the
                    // user already held are left in place. Because this runs in finally, the
                    // temporary grant does not survive a failure in addMember or the group lookup.
                    if (permissionsAdded) {
                        AccessControlServerHelper.manager.removePermissions(container, SessionHelper.manager.getPrincipalReference(), ALL_PERMISSION, AdHocAccessKey.WNC_CONTAINER);
                    }
                }
            }
        }

        if (sharedRef != null) {
            sharedTeam = (ContainerTeam) sharedRef.getObject();
            // The shared team's admin role comes from the shared team's class, not the container's
            // class.
            sharedAdministrators = findContainerTeamGroup(sharedTeam, "roleGroups", WTContainerHelper.getAdminRole(sharedTeam.getClass()).toString());
        }
        // If the container has no administrators group set it to the container team administrator
        // group, otherwise to the shared team administrator group.

        if (container.getAdministratorsReference() == null) {
            try {
                if (publicAdministrators != null) {
                    container.setAdministrators(publicAdministrators);
                } else {
                    if (sharedAdministrators != null) {
                        container.setAdministrators(sharedAdministrators);
                    }
                }
            } catch (WTPropertyVetoException wtpe) {
                wtpe.printStackTrace();
            }
        } else {
            // The container administrators setting is currently set to the administrator of the
            // shared team. The administrator of the EDIP or public team of the container is available.
            // Reset the container administrator to the public team administrator.
            if (sharedAdministrators != null && sharedAdministrators.equals(container.getAdministrators()) && publicAdministrators != null) {
                try {
                    WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(publicAdministrators);
                    // Before the public administrators group replaces the shared one, it is given
                    // ALL on WTObject in both the system and default domains. That way the
                    // container's administrators keep full rights after the switch.
                    AccessControlHelper.manager.createAccessControlRule(container.getSystemDomainReference(), WTObject.class.getName(),(State) null, principalRef, false, ALL_PERMISSION, (AccessPermissionSet) null, (AccessPermissionSet) null);
                    AccessControlHelper.manager.createAccessControlRule(container.getDefaultDomainReference(), WTObject.class.getName(), (State) null, principalRef, false, ALL_PERMISSION, (AccessPermissionSet) null, (AccessPermissionSet) null);
                    container.setAdministrators(publicAdministrators);
                } catch (WTPropertyVetoException wtpe) {
                    wtpe.printStackTrace();
                }
            }
        }

        // If a shared team administrator and public team administrator are available add the
        // shared administrators group to the public administrators group.
        if (publicAdministrators != null & sharedAdministrators != null) {
            // Members of the shared administrators group thereby receive whatever is granted to
            // the public administrators group.
            DirectoryHelperSvr.addMember(publicAdministrators, sharedAdministrators);
        }

        OrgContainer orgContainer = WTContainerHelper.service.getOrgContainer(container);
        WTGroup participatingMemberGroup = null;

        //if there is an OrgContainer add the teammembers group to the parent OrgContainer's allParticipatingMembers group.
        if (orgContainer != null) {
            participatingMemberGroup = (WTGroup) WTContainerHelper.service.getAllParticipatingMembersGroup(orgContainer);

            if (publicTeam != null) {
                // Each team is deflated and reloaded so its teamMembers group is looked up on a
                // fresh copy rather than on the object changed above.
                publicRef.deflate();
                WTGroup list = findContainerTeamGroup((ContainerTeam) publicRef.getObject(), "teamMembers", "teamMembers");
                DirectoryHelperSvr.addMember(participatingMemberGroup, list);
            }
            if (sharedTeam != null) {
                sharedRef.deflate();
                WTGroup list = findContainerTeamGroup((ContainerTeam) sharedRef.getObject(), "teamMembers", "teamMembers");
                DirectoryHelperSvr.addMember(participatingMemberGroup, list);
            }
        }
        return container;
    }

    /**
     * Grant the team members, guest and administrators groups access to the container and its teams.
     * @param container The container.
     * @param teamRef The reference to the ContainerTeam of the container.
     * @return The container
     * @throws WTException The WTException describes any errors that occur while granting user access to the container
     */
    public WTContainer initializeSystemAccess(ContainerTeamManaged container, ContainerTeamReference teamRef) throws WTException {
        // After commit, trx is set to null, so the finally block rolls back only when an exception
        // skipped the commit.
        Transaction trx = new Transaction();
        try {
            trx.start();
            ContainerTeam tempTeam = (ContainerTeam) teamRef.getObject();
            // synchronized only excludes threads locking this same team instance in this JVM. The
            // refresh then reloads the team before grants are added to it.
            synchronized (tempTeam) {
                ContainerTeam team = (ContainerTeam) PersistenceHelper.manager.refresh(tempTeam);
                WTGroup teamMembers = findContainerTeamGroup((ContainerTeam) teamRef.getObject(), "teamMembers", "teamMembers");
                WTGroup guest = findContainerTeamGroup((ContainerTeam) teamRef.getObject(), "GUEST", "GUEST");
                WTPrincipalReference teamMembersRef = WTPrincipalReference.newWTPrincipalReference(teamMembers);
                WTPrincipalReference guestRef = WTPrincipalReference.newWTPrincipalReference(guest);

                AccessControlServerHelper.manager.addPermissions(container, teamMembersRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                AccessControlServerHelper.manager.addPermissions(container, guestRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                // Administrators get ADMIN_PERMISSION_SET on the container but ALL_PERMISSION_SET
                // on the team. Team members and guests get read on both.
                AccessControlServerHelper.manager.addPermissions(container, container.getAdministratorsReference(), ADMIN_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                // Every object that receives ad hoc grants here is updated right afterwards: the
                // container, the teams, the role groups, the guest group and the shared groups.
                PersistenceServerHelper.manager.update(container, false);
                AccessControlServerHelper.manager.addPermissions(team, teamMembersRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                AccessControlServerHelper.manager.addPermissions(team, guestRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                AccessControlServerHelper.manager.addPermissions(team, container.getAdministratorsReference(), ALL_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                PersistenceServerHelper.manager.update(team, false);

                // Also grant access to the container's shared team when this team is not shared.
                if (!team.isShared()) {
                    ContainerTeamReference ref = container.getSharedTeamReference();

                    if (ref != null) {
                        tempTeam = (ContainerTeam) ref.getObject();

                        synchronized (tempTeam) {
                            // refresh the shared team
                            team = (ContainerTeam) PersistenceHelper.manager.refresh(tempTeam);
                            // add team members group read access
                            AccessControlServerHelper.manager.addPermissions(team, teamMembersRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                            // get the team role groups group.
                            Enumeration enumEnum = findContainerTeamGroups(team, "roleGroups");

                            WTGroup guestGroup = findContainerTeamGroup(team, "GUEST", "GUEST");
                            // This is the guest group of the local team passed in, not the shared
                            // team's guest group found above. Local guests get read on the shared
                            // role groups and on the shared guest group.
                            WTPrincipalReference shouldAddGuestRef = WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup((ContainerTeam) teamRef.getObject(), "GUEST", "GUEST"));

                            while (enumEnum.hasMoreElements()) {
                                WTGroup roleGroup = (WTGroup) enumEnum.nextElement();
                                // add access to the team role groups for each role group
                                AccessControlServerHelper.manager.addPermissions(roleGroup, teamMembersRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                                // Each role group in the shared team's roleGroups receives read
                                // grants for both local team members and local guests.
                                AccessControlServerHelper.manager.addPermissions(roleGroup, shouldAddGuestRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                                PersistenceServerHelper.manager.update(roleGroup, false);
                            }

                            AccessControlServerHelper.manager.addPermissions(guestGroup, teamMembersRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                            AccessControlServerHelper.manager.addPermissions(guestGroup, shouldAddGuestRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                            PersistenceServerHelper.manager.update(guestGroup, false);
                            // grant container administrator read access to shared team
                            WTGroup sharedTeamMembers = findContainerTeamGroup(team, "teamMembers", "teamMembers");
                            AccessControlServerHelper.manager.addPermissions(sharedTeamMembers, container.getAdministratorsReference(), READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                            PersistenceServerHelper.manager.update(sharedTeamMembers, false);
                            // grant container admin read permission to the shared team's role groups group.
                            WTGroup sharedRoleGroups = findContainerTeamGroup(team, null, "roleGroups");
                            AccessControlServerHelper.manager.addPermissions(sharedRoleGroups, container.getAdministratorsReference(), READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                            PersistenceServerHelper.manager.update(sharedRoleGroups, false);

                            if (ContainerTeamHelper.useOrgGroups()) {
                                // The shared orgs group is handled only when org groups are in
                                // use, since it is created only then.
                                WTGroup sharedOrgsGroup = findContainerTeamGroup(team, null, "orgs");
                                AccessControlServerHelper.manager.addPermissions(sharedOrgsGroup, container.getAdministratorsReference(), READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                                PersistenceServerHelper.manager.update(sharedOrgsGroup, false);

                                Enumeration orgsEnum = findContainerTeamGroups(team, "orgs");
                                while (orgsEnum.hasMoreElements()) {
                                    WTGroup org = (WTGroup) orgsEnum.nextElement();
                                    createAdHocsForSharedOrgGroup(org, team);
                                }
                            }

                            WTGroup sharedInvited = findContainerTeamGroup(team, "INVITED", "INVITED");
                            AccessControlServerHelper.manager.addPermissions(sharedInvited, container.getAdministratorsReference(), READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                            PersistenceServerHelper.manager.update(sharedInvited, false);
                        }
                    }
                }
            }
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return container;
    }

    /**
     * Initialize or add system access to required system folders.
     * @param container The container.
     * @param teamRef The reference to the ContainerTeam of the container.
     * @return The container
     * @throws WTException The WTException describes any errors that occur while granting user access to the container
     */
    public WTContainer initializeSystemFolders(ContainerTeamManaged container, ContainerTeamReference teamRef) throws WTException {
        // The groups are taken from teamRef, so the folder grants go to the local team's members
        // and guests.
        WTGroup teamMembers = findContainerTeamGroup((ContainerTeam) teamRef.getObject(), "teamMembers", "teamMembers");
        WTGroup guest = findContainerTeamGroup((ContainerTeam) teamRef.getObject(), "GUEST", "GUEST");
        WTPrincipalReference teamMemberRef = WTPrincipalReference.newWTPrincipalReference(teamMembers);
        WTPrincipalReference guestRef = WTPrincipalReference.newWTPrincipalReference(guest);

        Cabinet defaultCabinet = container.getDefaultCabinet();
        Cabinet systemCabinet = container.getSystemCabinet();

        // Grants use the WNC_ACCESS_CONTROL key and are made only when the container lets users
        // configure access. Team members get read and modify on the default cabinet but only read
        // on the system cabinet; guests get read on both.
        if (container.isAllowUserToConfigureAccess()) {
            // Add team members to the default cabinet read modify access
            AccessControlServerHelper.manager.addPermissions(defaultCabinet, teamMemberRef, READ_MODIFY_PERMISSION_SET, AdHocAccessKey.WNC_ACCESS_CONTROL);
            // Add guest user to the default cabinet read access.
            AccessControlServerHelper.manager.addPermissions(defaultCabinet, guestRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_ACCESS_CONTROL);
            // update the default cabinet
            PersistenceHelper.manager.save(defaultCabinet);
        }

        if (container.isAllowUserToConfigureAccess()) {
            // Add teamMembers to the system cabinet read access.
            AccessControlServerHelper.manager.addPermissions(systemCabinet, teamMemberRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_ACCESS_CONTROL);
            // Add guest users to the system cabinet read access
            AccessControlServerHelper.manager.addPermissions(systemCabinet, guestRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_ACCESS_CONTROL);
            PersistenceHelper.manager.save(systemCabinet);
        }

        return container;
    }

    /**
     * Whether the given ContainerTeamManaged is joined by the given WTUser.
     * <p>
     * For a Project2 with a team, false is returned if the user is disabled or is in the team's pendingUsers group,
     * otherwise true is returned.
     */
    public boolean isJoined(ContainerTeamManaged cont, WTUser user) throws WTException {
        List l = new ArrayList();
        l.add(user);

        Map userMap = isJoined(cont, l);
        // The result always has an entry for the user, because the list passed in contains it. The
        // Boolean is unboxed here.
        return (Boolean)userMap.get(user);
    }

    /**
     * Whether the given ContainerTeamManaged is joined by the given users.
     * <p>
     * For a Project2 with a team, false is returned for users that are disabled or are in the team's pendingUsers group,
     * otherwise true is returned.
     */
    public Map isJoined(ContainerTeamManaged cont, List users) throws WTException {
        // isJoined stays true, and every user maps to true, unless the container is a Project2
        // with a team. In that case the second loop is skipped. An empty list yields an empty map,
        // and a user listed twice keeps one entry.
        boolean isJoined = true;
        Map userMap = new HashMap();

        if (cont instanceof Project2) {
            ContainerTeam team = getContainerTeam(cont, false);
            if (team != null) {
                isJoined = false;
                // For a Project2 with a team, the pendingUsers group created during internal group
                // setup must exist.
                WTGroup pendingUsersGroup = findContainerTeamGroup(team, "pendingUsers", "pendingUsers");

                Iterator itr = users.iterator();
                boolean userJoined;
                while (itr.hasNext()) {
                    userJoined = false;
                    WTUser user = (WTUser) itr.next();

                    // A disabled user is never joined, whether or not they are pending.
                    if (!user.isDisabled()) {
                        userJoined = !pendingUsersGroup.isMember((WTPrincipal) user);
                    }

                    userMap.put(user, userJoined);
                }
            }
        }

        if (isJoined) {
            Iterator itr = users.iterator();
            while (itr.hasNext()) {
                WTUser user = (WTUser) itr.next();
                userMap.put(user, true);
            }
        }
        return userMap;
    }

    public void deleteSharedTeam(ContainerTeam team) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            // Delete a shared team that no container uses, together with its
            // Access Control Rules, domain and groups.
            List associatedContainers = findContainersForTeam(team);
            // Deletion happens only for a shared team that no container uses. A non-shared team
            // with no containers is left untouched and the transaction commits. A team still in
            // use raises an exception and the transaction rolls back.
            if ((associatedContainers == null || associatedContainers.isEmpty()) && team.isShared()) {
                AdministrativeDomain domain = getSharedDomain(team);
                AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef(domain);
                WTGroup tmGroup = findContainerTeamGroup(team, "teamMembers", "teamMembers");
                WTGroup invGroup = findContainerTeamGroup(team, "INVITED", "INVITED");
                WTGroup rgGroup = findContainerTeamGroup(team, null, "roleGroups");
                WTGroup orgsGroup = findContainerTeamGroup(team, null, "orgs");
                // The member groups are gathered before the parent groups are deleted below, so
                // the lookups run while those parents still exist.
                Enumeration orgsEnum = findContainerTeamGroups(team, "orgs");
                Enumeration rgEnum = findContainerTeamGroups(team, "roleGroups");

                // set delete flag
                trx.getLocalMap().put("SHARED_TEAM_DELETION", true);
                // delete shared domain ACRs
                AccessControlHelper.manager.deleteAccessControlRules(domainRef);
                // delete shared domain
                PersistenceHelper.manager.delete(domain);
                OrganizationServicesHelper.manager.delete(tmGroup);
                OrganizationServicesHelper.manager.delete(invGroup);
                OrganizationServicesHelper.manager.delete(rgGroup);
                // The orgs group and its enumeration may be absent when org groups are not used,
                // hence the null checks.
                if (orgsGroup != null) {
                    OrganizationServicesHelper.manager.delete(orgsGroup);
                }

                while (rgEnum.hasMoreElements()) {
                    OrganizationServicesHelper.manager.delete((WTGroup) rgEnum.nextElement());
                }
                while (orgsEnum != null && orgsEnum.hasMoreElements()) {
                    OrganizationServicesHelper.manager.delete((WTGroup) orgsEnum.nextElement());
                }

                // A fresh, deflated reference reloads the team after the deletions above, and the
                // reloaded copy is the one deleted.
                ContainerTeamReference shReference = ContainerTeamReference.newContainerTeamReference(team);
                shReference.deflate();
                team = (ContainerTeam) shReference.getObject();
                PersistenceHelper.manager.delete(team);
            } else {
                if (associatedContainers != null && !associatedContainers.isEmpty()) {
                    throw new WTException("wt.inf.team.teamResource", "83", null);
                }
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
