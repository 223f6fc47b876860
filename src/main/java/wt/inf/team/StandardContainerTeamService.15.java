package wt.inf.team;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.identity.IdentityFactory;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.Role;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Standard implementation of the ContainerTeamService.
 */
public class StandardContainerTeamService extends StandardManager implements ContainerTeamServiceSvr, ContainerTeamService, Serializable{

	private static final String CLASSNAME = StandardContainerTeamService.class.getName();

	public static StandardContainerTeamService service;

    private enum addOrRemove {
        ADD, REMOVE
    };
	private static RecomputeQueueCache recomputeQueueCache = null;

	/**
	 * Access permission set used for the AdHoc permissions that are applied to the
	 * team members and guests of a Shared Team on a Shared Organization Group.
	 */
	private static final AccessPermissionSet READ_PERMISSION_SET = new AccessPermissionSet();

	public static final Object RUNNING_REPLACEUSER;

	private static final Logger LOGGER;
	private static final Logger LOGGER_PERFORMANCE;

	private void calculateMembersRemovedFromTeam(List<WTPrincipal> members,
												 ContainerTeam team,
												 WTHashSet removedGroups, Map orgGroupUsers, Map userOrgs,
												 WTHashSet removedUsers) throws WTException {
		long start = System.currentTimeMillis();
		if (members != null && !members.isEmpty()) {
			// add all members to either the removedGroups
			// list or the removedUsers list
			HashSet<WTPrincipal> expandedMembershipAdded = new HashSet<WTPrincipal>();
			for (WTPrincipal member : members) {
				// dont believe this would occur,
				// but eliminate the possibility of
				// a null pointer anyways.
				if (member == null)
					continue;

				// members which are users get added
				// directly to the expanded
				// collection for processing
				if (member instanceof WTUser) {
					expandedMembershipAdded.add(member);
				} else {
					if (member instanceof WTGroup) {
						// this member is a group, so
						// expand the membership and add
						// each of the children to the
						// expanded group.
						List groupMembership = Collections.list(OrganizationServicesHelper.manager.members(
								(WTGroup) member, true));
						// Users reached through several groups, or named directly as well, appear
						// once in the set.
						expandedMembershipAdded.addAll(groupMembership);

						// If the group is not a member of
						// the team then add it to the removed
						// groups collection
						if (!isMember(team, member)) {
							removedGroups.add(member);
						}
					}
				}
			}

			for (WTPrincipal expandedMember : expandedMembershipAdded) {
				// Users still in any role group of the team are kept. Only users with no remaining
				// role are treated as removed.
				boolean roleMember = isMemberOfGroup(team, expandedMember, "roleGroups");
				if (!roleMember) {
					removedUsers.add(expandedMember);
					// remember the org group of the removed user
					WTOrganization organization = getOrganization((WTUser) expandedMember);
					if (organization != null && ContainerTeamHelper.useOrgGroups()) {
						WTGroup orgGroup = findGroup(team, "orgs", getOrgGroupName(organization));
						if (orgGroup != null) {
							// orgGroupUsers maps each org group to the set of removed users from
							// it, and userOrgs maps the same org group to its organization.
							WTHashSet removedOrgMembers = (WTHashSet) orgGroupUsers.get(orgGroup);
							if (removedOrgMembers == null) {
								removedOrgMembers = new WTHashSet();
								orgGroupUsers.put(orgGroup, removedOrgMembers);
							}
							removedOrgMembers.add(expandedMember);
							userOrgs.put(orgGroup, organization);
						}
					}
				}
			}
			if (LOGGER_PERFORMANCE.isDebugEnabled()) {
				long time = System.currentTimeMillis() - start;
				// Integer division truncates, so 1999 ms is logged as 1 second.
				LOGGER_PERFORMANCE.debug("===> " + "SCTS: Time elapsed for calculateMembersRemovedFromTeam= "
						+ String.valueOf(time / 1000L) + " seconds ");
			}
		}
	}

	/**
	 * Makes sure the administrators group of the container is not virtually empty.
	 *
	 * @param container The container whose administrators group is checked
	 * @param autoPopulateAdminRole If true, populate the admin role instead of failing
	 */
	private void validateAdministratorsGroup(ContainerTeamManaged container, boolean autoPopulateAdminRole) throws WTException {
		WTGroup administrators = container.getAdministrators();
		// A null user means no one is excluded when checking whether the group is virtually empty.
		if (isVirtuallyEmpty(administrators, (WTUser) null)) {
			if (!autoPopulateAdminRole) {
				Object[] args = {Role.toRole(administrators.getName()).getDisplay(SessionHelper.getLocale()), container.getName()};
				throw new WTException("wt.inf.team.teamResource", "3", args);
			} else {
				autoPopulateAdminRole(container, Role.toRole(administrators.getName()));
			}
		}
	}

	/**
	 * Removes a given principal from the team. Refer to
	 * removePrincipalsFromContainerInternals for more details.
	 *
	 * @param team
	 *            team to remove the user from
	 * @param removed
	 *            principal to remove
	 * @param role
	 *            role the principal is removed from
	 */
	private void removePrincipalFromContainerInternals(ContainerTeam team, WTPrincipal removed, Role role)
			throws WTException {

		// This wraps the single principal so the list-based removal does all the work.
		List removedItems = new ArrayList<WTPrincipal>();
		removedItems.add(removed);
		removePrincipalsFromContainerInternals(team, removedItems, role);
	}

	/**
	 * Removes a list of Principals from the team. The ad hoc permissions and
	 * org group memberships of the removed users and groups are removed, the
	 * administrators of the containers using this team are validated, the
	 * users are removed from the INVITED group and a REMOVE_MEMBER event is fired.
	 *
	 * @see #removePrincipalFromContainerInternals(ContainerTeam, WTPrincipal, Role)
	 * @param team
	 *            team to remove the user from
	 * @param removedItems
	 *            principals to remove
	 * @param role
	 *            role the principals are removed from
	 */
	private void removePrincipalsFromContainerInternals(ContainerTeam team, List<WTPrincipal> removedItems, Role role)
			throws WTException {
		long start = System.currentTimeMillis();

		// collect the organizations that this user should potentially be
		// removed from org groups from
		WTHashSet removedGroups = new WTHashSet();
		HashMap removedOrgMemberMap = new HashMap();
        HashMap removedUsersToOrgMap = new HashMap();

		// collect the users that are removed
		WTHashSet removedUsers = new WTHashSet();

		// the containers that use this team
		List containers = findContainersForTeam(team);

		// compute all of the users removed, and remove organization group
		// membership if appropriate
		calculateMembersRemovedFromTeam(removedItems, team, removedGroups, removedOrgMemberMap, removedUsersToOrgMap,
				removedUsers);

		// fail if any removed user still has objects checked out
		Map ownedObjectMap = hasCheckedOutObjs(containers, removedUsers);

		// Removal is refused before any ad hoc permission, org group or INVITED membership is
		// changed if a removed user still has objects checked out.
		if (ownedObjectMap != null && ownedObjectMap.size() > 0) {
			WTHashSet removedUsersWithCheckObjs = new WTHashSet(ownedObjectMap.keySet());
			Object[] params = {IdentityFactory.getDisplayIdentities(removedUsersWithCheckObjs)};

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("params: " + params);
			}
			WTMessage[] messages = WTMessage.getMessages("wt.inf.team.teamResource", "90", params);
			throw new WTException(messages);
		}

	    removeAdHocsForUsers(removedUsers, team);
		removeAdHocsForGroups(removedGroups, team);

		// remove the organization group that the user was using
		removeUsersFromOrgGroups(removedOrgMemberMap, removedUsersToOrgMap, containers, team);

		// Only containers whose administrators group is named after the given role are checked.
		// With false passed, an emptied group throws instead of being repopulated.
		for (int count = 0; count < containers.size(); count++) {
			ContainerTeamManaged teamManaged = (ContainerTeamManaged) containers.get(count);
			if (teamManaged.getAdministrators().getName().equals(role.toString())) {
				validateAdministratorsGroup(teamManaged, false);
			}
		}

		if (team.isShared()) {
			// orgGroups can become empty due to this removal.
			Role adminRole = WTContainerHelper.getAdminRole(ContainerTeam.class);
			// Role names are compared case-insensitively here, but exactly in the container loop
			// above.
			if (((Role) role).toString().equalsIgnoreCase(adminRole.toString())) {
				WTGroup teamAdminGroup = findContainerTeamGroup(team, "roleGroups", adminRole
						.toString());
				// removedUsers is passed so that users being removed already count as gone when
				// deciding whether the team admin group is left virtually empty.
				if (isVirtuallyEmpty(teamAdminGroup, removedUsers)) {
					Object[] params = {Role.toRole(teamAdminGroup.getName()).getDisplay(SessionHelper.getLocale()),
							team.getName()};
					throw new WTException("wt.inf.team.teamResource", "3", params);
				}
			}
		}

		WTGroup group = findContainerTeamGroup(team, "INVITED", "INVITED");
		int count = 0;
		java.util.Iterator iterator = removedUsers.persistableIterator();
		// The array is sized for every removed user, but only the first count slots are filled.
		// Slots for removed users that are not INVITED members stay null.
		WTPrincipal invitedGroupToRemove[] = new WTPrincipal[removedUsers.size()];
		while (iterator.hasNext()) {
			WTPrincipal user = (WTPrincipal) iterator.next();
			if (group.isMember(user)) {
				invitedGroupToRemove[count] = user;
				count++;
			}
		}
		OrganizationServicesHelper.manager.removeMembers(group, invitedGroupToRemove);
		try {
			// The REMOVE_MEMBER event is skipped only while the method context maps
			// RUNNING_REPLACEUSER to the Boolean.TRUE instance. The check compares references, not
			// values.
			if (Boolean.TRUE != MethodContext.getContext().get(RUNNING_REPLACEUSER)) {
				WTList removedUsersList = new WTArrayList(removedUsers);
				if (removedUsersList.size() > 0)
					dispatchVetoableMultiObjectEvent("REMOVE_MEMBER", team, removedUsersList, null, null, false);
			}
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
		if (LOGGER_PERFORMANCE.isDebugEnabled()) {
			long time = System.currentTimeMillis() - start;
			LOGGER_PERFORMANCE.debug("===> " + "SCTS:  Time elapsed for removeFromContainerInternals= "
					+ String.valueOf(time / 1000L) + " seconds ");
		}
	}

	/**
	 * Grants the team members and guests of a shared team, and of the teams of
	 * the containers using it, read access on the given organization group.
	 */
	private void createAdHocsForSharedOrgGroup(WTGroup orgGroup, ContainerTeam team) throws WTException {
		if (team.isShared()) {
			WTPrincipalReference teamMembersRef = WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup(team,
					"teamMembers", "teamMembers"));
			WTPrincipalReference guestRef = WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup(team,
					"GUEST", "GUEST"));
			AccessControlServerHelper.manager.addPermissions(orgGroup, teamMembersRef, READ_PERMISSION_SET,
					AdHocAccessKey.WNC_CONTAINER);
			AccessControlServerHelper.manager.addPermissions(orgGroup, guestRef, READ_PERMISSION_SET,
					AdHocAccessKey.WNC_CONTAINER);
			List containers = findContainersForTeam(team);
			for (int count = 0; count < containers.size(); count++) {
				ContainerTeamManaged teamManaged = (ContainerTeamManaged) containers.get(count);
				// Containers without a container team reference get no permissions. Both
				// references come from the same team reference, so the guest reference is non-null
				// whenever the members reference is.
				WTPrincipalReference containerMembersRef = teamManaged.getContainerTeamReference() == null ? null
						: WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup(
								(ContainerTeam) teamManaged.getContainerTeamReference().getObject(), "teamMembers",
								"teamMembers"));
				WTPrincipalReference containerGuestRef = teamManaged.getContainerTeamReference() == null ? null
						: WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup(
								(ContainerTeam) teamManaged.getContainerTeamReference().getObject(), "GUEST",
								"GUEST"));
				if (containerMembersRef != null) {
					AccessControlServerHelper.manager.addPermissions(orgGroup, containerMembersRef,
							READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
					AccessControlServerHelper.manager.addPermissions(orgGroup, containerGuestRef,
							READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
				}
			}
			// The org group is persisted once, after all permissions have been added.
			PersistenceServerHelper.manager.update(orgGroup, false);
		}
	}

	private void applyAdHocPermissionsToGroup(WTGroup orgGroup,
											  WTPrincipalReference teamMembersRef, WTPrincipalReference guestRef) throws WTException {

		AccessControlServerHelper.manager.addPermissions(orgGroup, teamMembersRef, READ_PERMISSION_SET,
				AdHocAccessKey.WNC_CONTAINER);
		AccessControlServerHelper.manager.addPermissions(orgGroup, guestRef, READ_PERMISSION_SET,
				AdHocAccessKey.WNC_CONTAINER);
		PersistenceServerHelper.manager.update(orgGroup, false);
	}

	private void tryToRemovePrincipalFromPendingUsersGroup(ContainerTeamManaged teamManaged,
														   WTPrincipal removed) throws WTException {

		List removedItems = new ArrayList<WTPrincipal>();
		removedItems.add(removed);
		tryToAddOrRemovePrincipalsFromPendingUsersGroup(teamManaged, removedItems, addOrRemove.REMOVE);
	}

	private void tryToAddPrincipalToPendingUsersGroup(ContainerTeamManaged teamManaged,
													  WTPrincipal added) throws WTException {

		List addedItems = new ArrayList<WTPrincipal>();
		addedItems.add(added);
		tryToAddOrRemovePrincipalsFromPendingUsersGroup(teamManaged, addedItems, addOrRemove.ADD);
	}

	/**
	 * Adds principals added to the containerTeam to, or removes principals removed
	 * from it from, the pending users group.
	 * If a Principal is a group, its members are used instead.
	 *
	 * @param teamManaged
	 *            The container where this happened
	 * @param removedItems
	 *            The list of Principals added or removed
	 * @param operation
	 *            The operation to perform on the PendingUsers group.
	 */
	private void tryToAddOrRemovePrincipalsFromPendingUsersGroup(ContainerTeamManaged teamManaged,
																 List<WTPrincipal> removedItems, addOrRemove operation) throws WTException {

		// A null or empty list leaves the pending users group unchanged, as does a container that
		// has no container team.
		if (removedItems == null || removedItems.isEmpty()) {
			return;
		}

		ContainerTeam containerTeam = getContainerTeam(teamManaged,false);
		if (containerTeam == null) {
			return;
		}
		WTGroup pendingUsersGroup = findContainerTeamGroup(containerTeam,"pendingUsers","pendingUsers");
		if (pendingUsersGroup != null) {
			// if the item was a group, then we need to get all of the members of the group
			HashSet<WTPrincipal> expandedMembership = new HashSet<WTPrincipal>();
			for (WTPrincipal principal : removedItems) {
				if (principal == null) {
					continue;
				}
				if (principal instanceof WTUser) {
					expandedMembership.add(principal);
				} else if (principal instanceof WTGroup) {
					// this principal is a group, so expand the membership and add each of the children
					// to the expanded group.
					List groupMembership = Collections.list(OrganizationServicesHelper.manager.members(
							(WTGroup) principal, true));
					expandedMembership.addAll(groupMembership);
				}
			}
			Iterator<WTPrincipal> iterator = expandedMembership.iterator();
			while (iterator.hasNext()) {
				WTPrincipal user = iterator.next();
				// For REMOVE, only users that are still members of the role groups are taken out
				// of the pending users group. The rest are dropped from the set.
				if (operation==addOrRemove.REMOVE) {
					if (!removeFromPendingUsersGroup(teamManaged,containerTeam,(WTUser) user)) {
						// if we didn't remove from the pending group then
						// we need to remove from expandedMembership
						// and go on.
						iterator.remove();
						continue;
					}
				}
				// check to see if this user is in the synced group of its organization or not
				ObjectIdentifier oid = getOid(user.getOrganization());
				if (oid != null && ContainerTeamHelper.useOrgGroups()) {
					// The synced group is named by the organization's id plus "_ORG", so an id of
					// 12345 looks up "12345_ORG".
					WTGroup synchedUserGroup = findContainerTeamGroup(containerTeam, "orgs", oid.getId() + "_ORG");
					// Users already in their organization's synced group are never added to or
					// removed from the pending users group, whichever operation is run.
					if (synchedUserGroup != null && synchedUserGroup.isMember(user)) {
						// this user is synced so don't persist in pending user group
						iterator.remove();
					}
				}
			}
			// expandedMembership now holds only the users left after the filtering above.
			switch (operation) {
			case ADD:
				DirectoryHelperSvr.addMembers(pendingUsersGroup, new ArrayList<WTPrincipal>(expandedMembership));
				break;
			case REMOVE:
				DirectoryHelperSvr.removeMembers(pendingUsersGroup, new ArrayList<WTPrincipal>(expandedMembership));
				break;
			default:
				// do nothing
			}
		}
	}

	/**
	 * Determines whether the user is to be removed from the Pending Users group
	 * of the ContainerTeam.
	 * @return true If the user is a member of the role groups of the ContainerTeam
	 */
	private boolean removeFromPendingUsersGroup(ContainerTeamManaged teamManaged,
												 ContainerTeam container,WTUser user) throws WTException {
		WTGroup roleGroups = findContainerTeamGroup(container,null, "roleGroups");
		if (!roleGroups.isMember(user)) {
			return false;
		}
		return true;
	}

	/**
	 * All queries in this class go through here, so a subclass can override this one method to
	 * change how they run.
	 */
	protected QueryResult query(QuerySpec spec) throws WTException {
		return PersistenceHelper.manager.find(spec);
	}

	/**
	 * Queues the event on the recompute queue, to be dispatched later
	 * by queuedDispatchVetoableEvent.
	 */
	private void _queuedDispatchVetoableEvent(String eventName, ContainerTeam team, WTUser user, WTUser actor,
			ContainerTeamManagedState state, boolean isLastOrgMember) throws WTException, WTPropertyVetoException {
		ProcessingQueue queue = getRecomputeQueue();
		// The value is boxed because the queue carries objects and argumentTypes declares
		// Boolean.class.
		Boolean lastOrgMember = new Boolean(isLastOrgMember);
		ContainerTeamReference teamRef = null;
		if (team != null) {
			// References are queued rather than the objects. A null team, user or actor stays null
			// and is passed on as null.
			teamRef = ContainerTeamReference.newContainerTeamReference(team);
		}
		WTPrincipalReference userRef = null;
		if (user != null) {
			userRef = WTPrincipalReference.newWTPrincipalReference(user);
		}
		WTPrincipalReference actorRef = null;
		if (actor != null) {
			actorRef = WTPrincipalReference.newWTPrincipalReference(actor);
		}
		Class[] argumentTypes = {String.class, ContainerTeamReference.class, WTPrincipalReference.class,
				WTPrincipalReference.class, ContainerTeamManagedState.class, Boolean.class};
		// The queue calls queuedDispatchVetoableEvent on CLASSNAME by name. This order must match
		// argumentTypes and that method's parameters exactly.
		Object[] arguments = {eventName, teamRef, userRef, actorRef, state, lastOrgMember};
		WTPrincipal administrator = SessionHelper.manager.getAdministrator();
		// Entries are queued as the administrator. The finally block restores the caller's
		// principal even when addEntry fails.
		WTPrincipal originalPrincipal = SessionContext.setEffectivePrincipal(administrator);
		try {
			queue.addEntry(administrator, "queuedDispatchVetoableEvent", CLASSNAME, argumentTypes, arguments);
		} finally {
			SessionContext.setEffectivePrincipal(originalPrincipal);
		}
	}

	/**
	 * This is the static entry point run by the recompute queue. It turns the queued references
	 * back into objects and hands them to the static service instance.
	 */
	public static final void queuedDispatchVetoableEvent(String eventName, ContainerTeamReference teamRef,
			WTPrincipalReference userRef, WTPrincipalReference actorRef, ContainerTeamManagedState state,
			Boolean lastOrgMember) throws WTException, WTPropertyVetoException {
		ContainerTeam team = null;
		if (teamRef != null) {
			team = (ContainerTeam) teamRef.getObject();
		}
		WTUser user = null;
		if (userRef != null) {
			user = (WTUser) userRef.getObject();
		}
		WTUser actor = null;
		if (actorRef != null) {
			actor = (WTUser) actorRef.getObject();
		}
		// _queuedDispatchVetoableEvent always queues a non-null Boolean, so this unboxing never
		// sees null from that path.
		boolean isLastOrgMember = lastOrgMember;
		service.dispatchVetoableEvent(eventName, team, user, actor, state, isLastOrgMember);
	}

	private static RecomputeQueueCache getRecomputeQueueCache() {
		if (recomputeQueueCache == null) {
			createRecomputeQueueCache();
		}
		return recomputeQueueCache;
	}

	private static synchronized void createRecomputeQueueCache() {
		// This re-check runs under the class lock, so threads that both passed the unlocked null
		// check still create only one cache.
		if (recomputeQueueCache == null) {
			try {
				recomputeQueueCache = new RecomputeQueueCache();
			} catch (RemoteException e) {
				// The checked RemoteException is rethrown unchecked, so callers of
				// getRecomputeQueueCache declare nothing.
				throw new MethodServerException("Unable to create recompute queue cache.", e);
			}
		}
	}

	/**
	 * Removes permissions for the given principal reference
	 * for the given access permission and ad hoc access key in chunks
	 * of 100 objects.
	 */
	private void removePermissionsChunked(WTCollection objectsForWhichToRemovePermission,
										  WTPrincipalReference principalReference,
										  AccessPermission permToRemove,
										  AdHocAccessKey key,
										  long managedBy) throws WTException {

		int size = objectsForWhichToRemovePermission != null ? objectsForWhichToRemovePermission.size() : 0;
		if (size == 0) {
			// nothing to remove, return.
			return;
		}

		// initialize our iterator index to 0
		int index = 0;
		WTCollection tempCol = new WTHashSet();
		java.util.Iterator iterator = objectsForWhichToRemovePermission.persistableIterator();

		// The loop ends once index reaches size. Each pass sends at most 100 objects, so 250
		// objects take three removePermission calls, of 100, 100 and 50.
		while (index < size) {
			// The same collection is reused for each batch, so it must be emptied before it is
			// refilled.
			tempCol.clear();
			int count = 0;
			while (iterator.hasNext() && count < 100) {
				WTObject object = (WTObject) iterator.next();

				tempCol.add(object);
				count++;
				index++;
			}
			AccessControlServerHelper.manager.removePermission(tempCol, principalReference, permToRemove, key,
					managedBy);
		}
	}

	/**
	 * Checks the database to see if a shared team with the given name exists.
	 */
	private boolean isSharedTeamAvailableByName(String name) throws WTException {
		// A null or blank name returns false without querying.
		if (name == null || name.trim().isEmpty()) {
			return false;
		}
		QuerySpec sharedTeamSpec = new QuerySpec();
		int sharedTeamIndex = sharedTeamSpec.appendClassList(ContainerTeam.class, true);
		int[] selectIndexes = {sharedTeamIndex};
		// Only shared teams are matched, and the name must match exactly.
		SearchCondition trueSC = new SearchCondition(ContainerTeam.class, "shared", "TRUE");
		sharedTeamSpec.appendWhere(trueSC, selectIndexes);

		sharedTeamSpec.appendAnd();
		ConstantExpression nameCE = new ConstantExpression(name, false);
		ClassAttribute nameCA = new ClassAttribute(ContainerTeam.class, "name");
		SearchCondition sc1 = new SearchCondition(nameCA, "=", nameCE);

		sharedTeamSpec.appendWhere(sc1, selectIndexes);
		QueryResult qr = query(sharedTeamSpec);
		if (qr.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

}
