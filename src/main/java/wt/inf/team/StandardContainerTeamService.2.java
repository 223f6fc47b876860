package wt.inf.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.identity.IdentityFactory;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.template.ContainerTemplateHelper;
import wt.inf.template.ContainerTemplateServerHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.project.Role;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamCategory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;

public class StandardContainerTeamService extends StandardManager
		implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {

	/**
	 * Tells trimExplicitMembers and the pending users update whether principals are being added or
	 * removed.
	 */
	private enum addOrRemove {
		ADD,
		REMOVE
	}

	/**
	 * ALL_PERMISSION is granted ad hoc to the current user only while required system users are
	 * initialized.
	 */
	private static final AccessPermissionSet ALL_PERMISSION = new AccessPermissionSet(AccessPermission.ALL);
	private static final AccessPermissionSet READ_PERMISSION_SET = new AccessPermissionSet();
	/**
	 * When true, new members are passed to validateOnDemand before the member transaction starts.
	 */
	private static final boolean ON_DEMAND;
	/**
	 * MethodContext key whose Boolean.TRUE value marks a running replace user operation.
	 */
	public static final Object RUNNING_REPLACEUSER;
	private static final Logger LOGGER;
	private static final Logger LOGGER_PERFORMANCE;

	@Override
	public Vector createExtendedTeams(Vector vector) throws WTException {
		Vector extended = new Vector();
		for (int i = 0; i < vector.size(); i++) {
			ContainerTeamManaged containerteammanaged = (ContainerTeamManaged) vector.get(i);
			ContainerTeamManagedInfo containerteammanagedinfo = containerteammanaged.getContainerTeamManagedInfo();
			ContainerTeamReference containerteamreference = containerteammanagedinfo.getContainerTeamId();
			ContainerTeamReference containerteamreference1 = containerteammanagedinfo.getSharedTeamId();
			boolean notPersistent = !PersistenceHelper.isPersistent(containerteammanaged);
			// Only persistent containers that use a shared team and have no local team yet are
			// extended.
			if (containerteamreference1 != null && containerteamreference == null && !notPersistent) {
				ContainerTeam containerteam = (ContainerTeam) containerteamreference1.getObject();
				boolean shared = containerteam.isShared();
				boolean extendable = containerteam.isExtendable();
				// All three flags must be set: the container allows extension, and its team is
				// both shared and extendable.
				if (containerteammanagedinfo.isExtendable() && shared && extendable) {
					try {
						ContainerTeamReference containerteamreference2 = createContainerTeam(
								IdentityFactory.getDisplayIdentity(containerteammanaged).toString(),
								WTContainerHelper.service.getOrgContainer(containerteammanaged), null,
								TeamCategory.getTeamCategoryDefault(), false, true, false, null, null);
						containerteammanagedinfo.setContainerTeamId(containerteamreference2);
						containerteammanaged.setContainerTeamManagedInfo(containerteammanagedinfo);
						ContainerTeamManaged containerteammanaged1 = (ContainerTeamManaged) PersistenceHelper.manager
								.save(containerteammanaged);
						boolean unused = false;
						boolean permissionsAdded = false;
						// The current user's own access to the new container is checked with
						// enforcement on. If that user lacks ALL, an ad hoc ALL grant is added for
						// the duration of initializeRequiredSystemUsers only. The finally removes
						// it only when this code added it, so access the user already held is left
						// alone.
						boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(true);
						boolean noAccess;
						try {
							noAccess = !AccessControlHelper.manager.hasAccess(containerteammanaged1,
									AccessPermission.ALL);
						} finally {
							SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
						}
						try {
							if (noAccess) {
								AccessControlServerHelper.manager.addPermissions(containerteammanaged1,
										SessionHelper.manager.getPrincipalReference(), ALL_PERMISSION,
										AdHocAccessKey.WNC_CONTAINER);
								permissionsAdded = true;
							}
							initializeRequiredSystemUsers(containerteammanaged1, false);
						} finally {
							if (permissionsAdded)
								AccessControlServerHelper.manager.removePermissions(containerteammanaged1,
										SessionHelper.manager.getPrincipalReference(), ALL_PERMISSION,
										AdHocAccessKey.WNC_CONTAINER);
						}
						initializeSystemFolders(containerteammanaged1, containerteamreference2);
						initializeSystemAccess(containerteammanaged1, containerteamreference2);
						Object obj = null;
						// The template business XML is imported only when the template reference
						// has a key. The container saved after the import replaces the one added
						// to the result.
						if (containerteammanaged1.getContainerTemplateReference() != null
								&& containerteammanaged1.getContainerTemplateReference().getKey() != null) {
							WTContainerTemplateRef wtcontainertemplateref = containerteammanaged1
									.getContainerTemplateReference();
							if (wtcontainertemplateref != null) {
								XMLLob xmllob = ContainerTemplateHelper.service.getBusinessXML(wtcontainertemplateref);
								if (xmllob != null) {
									ContainerTeamManaged wtcontainer2 = (ContainerTeamManaged) ContainerTemplateServerHelper.service
											.importBusinessXML(
													WTContainerRef.newWTContainerRef(containerteammanaged1), xmllob)
											.getReferencedContainer();
									containerteammanaged1 = (ContainerTeamManaged) PersistenceHelper.manager
											.save(wtcontainer2);
								}
							}
						}
						extended.add(containerteammanaged1);
					} catch (WTException wtexception) {
						wtexception.printStackTrace();
					} catch (WTPropertyVetoException wtpropertyvetoexception) {
						wtpropertyvetoexception.printStackTrace();
					}
				}
			}
		}
		// Only the containers extended in this call are associated with their shared teams.
		associateSharedAndLocalTeam(extended);
		return extended;
	}


	@Override
	public void addMember(ContainerTeam containerteam, Role role, WTPrincipal wtprincipal) throws WTException {
		addMember(containerteam, role, wtprincipal, null);
	}

	private void addMember(ContainerTeam containerteam, Role role, WTPrincipal wtprincipal, WTGroup wtgroup)
			throws WTException {
		List<WTPrincipal> vector = new ArrayList<>();
		if (wtprincipal != null) {
			vector.add(wtprincipal);
		}
		addMembers(containerteam, role, vector, null);
	}

	@Override
	public boolean addMembers(ContainerTeam containerteam, Role role, List<WTPrincipal> vector) throws WTException {
		return addMembers(containerteam, role, vector, null);
	}

	/**
	 * Adds the principals in the list as members of the role in the team.
	 * With an empty or null list only the role is added.
	 * 
	 * @throws WTException
	 */

	private boolean addMembers(ContainerTeam containerteam, Role role, List<WTPrincipal> vector, WTGroup wtgroup)
			throws WTException {
		boolean added = false;

		// A null role returns false before any access check or change.
		if (role == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(" The role to add members is null, hence returning doing nothing");
			}

			return false;
		}

		if (LOGGER.isDebugEnabled()) {
			if (vector == null || vector.isEmpty()) {
				LOGGER.debug("=> addMembers: " + containerteam.getName() + ", role = " + role
						+ ", principal List is empty or null");
			} else {
				LOGGER.debug("=> addMembers: " + containerteam.getName() + ", role = " + role + ", principalList"
						+ vector);
			}
		}
		long startTime = System.currentTimeMillis();

		boolean invokeAddListeners;

		/**
		 * True while the replace user service is running; the add event and the
		 * invitations are skipped then.
		 */
		Object objReplaceUser = MethodContext.getContext().get(RUNNING_REPLACEUSER);
		// The flag is true only when the context value is the Boolean.TRUE instance. A plain true
		// set elsewhere in the context leaves it false.
		invokeAddListeners = Boolean.TRUE == objReplaceUser;

		// MODIFY is checked while enforcement is still on. Everything after runs with enforcement
		// off, and the outer finally restores it.
		AccessControlHelper.manager.checkAccess(containerteam, AccessPermission.MODIFY);

		boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			ArrayList roles = null;
			WTArrayList wtarraylist = new WTArrayList(findContainersForTeam(containerteam));
			if (wtgroup == null) {
				wtgroup = findContainerTeamGroup(containerteam, "roleGroups", role.toString());
			}
			// The role group is created on first use. For a shared team the new group also gets
			// READ_PERMISSION_SET ad hoc entries for the GUEST and teamMembers groups of the
			// shared team and of every container using it. All of this happens in one transaction.
			if (wtgroup == null) // WTGroup does not yet exists as an attribute.
			{
				wtgroup = createAndOrGetGroup(containerteam, "roleGroups", role.toString());
				if (containerteam.isShared()) {

					Transaction transaction = new Transaction();
					try {
						transaction.start();

						WTGroup wtGuestGroup = findContainerTeamGroup(containerteam, "GUEST", "GUEST");

						WTPrincipalReference wtguestGroupRef = WTPrincipalReference.newWTPrincipalReference(wtGuestGroup);

						WTGroup wtContainerTeamMembers = findContainerTeamGroup(containerteam,
								"teamMembers", "teamMembers");

						WTPrincipalReference wtcontainerTeamMembersRef = WTPrincipalReference
								.newWTPrincipalReference(wtContainerTeamMembers);

						AccessControlServerHelper.manager.addPermissions(wtgroup, wtguestGroupRef,
								READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);

						AccessControlServerHelper.manager.addPermissions(wtgroup, wtcontainerTeamMembersRef,
								READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);

						Iterator<ContainerTeamManaged> iterwtarraylist = ((Collection<ContainerTeamManaged>) wtarraylist
								.persistableCollection()).iterator();
						while (iterwtarraylist.hasNext()) {
							ContainerTeamManaged containersscteammg = iterwtarraylist.next();
							ContainerTeamReference containreamreference = containersscteammg.getContainerTeamReference();
							if (containreamreference != null) {
								ContainerTeam containeream = (ContainerTeam) containreamreference.getObject();
								WTGroup wtgContainreamGuestGroup = findContainerTeamGroup(containeream,
										"GUEST", "GUEST");

								WTPrincipalReference wtGContainreamuestGroupRef = WTPrincipalReference
										.newWTPrincipalReference(wtgContainreamGuestGroup);

								WTGroup wtgContainreamMembers = findContainerTeamGroup(containeream,
										"teamMembers", "teamMembers");

								WTPrincipalReference wtgContainreamRef = WTPrincipalReference
										.newWTPrincipalReference(wtgContainreamMembers);

								AccessControlServerHelper.manager.addPermissions(wtgroup, wtGContainreamuestGroupRef,
										READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
								AccessControlServerHelper.manager.addPermissions(wtgroup, wtgContainreamRef,
										READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
							}
						}
						PersistenceServerHelper.manager.update(wtgroup, false);
						transaction.commit();
						transaction = null;
					} finally {
						if (transaction != null) {
							transaction.rollback();
						}
					}
				}
			}
			// An empty or null list only registers the role. It fires a vetoable ADD_ROLE event
			// and returns true, after any group creation above.
			if (vector == null || vector.isEmpty()) {
				roles = new ArrayList(1);
				roles.add(role);
				ContainerTeamServiceEvent containerteamserviceevent = new ContainerTeamServiceEvent("ADD_ROLE",
						containerteam, roles);
				getManagerService().dispatchVetoableEvent(containerteamserviceevent,
						containerteamserviceevent.getEventKey());
				return true;
			} else {
				AccessControlHelper.manager.checkAccess(containerteam, AccessPermission.MODIFY);
				// Principals already explicit members of this role are dropped. If none remain,
				// nothing is changed and false is returned.
				vector = trimExplicitMembers(containerteam, vector, role, addOrRemove.ADD);
				if (vector.isEmpty()) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(
								"   all principals are already members of this role in this team.  Doing nothing.");
					}
				} else {
					List summaryChanges = createTempMapList(role, vector, containerteam);
					ModifyTeamSummaryEvent.getSummaryEvent().contribute(containerteam, summaryChanges,
							"ADD_PARTICIPANT");
					// Only principals returned by getNewMembers get ad hoc access, the ADD_MEMBER
					// event and invitations. Every principal left after trimming is still added to
					// the role group.
					WTList wtlist = getNewMembers(containerteam, vector);
					if (ON_DEMAND) {
						if (wtlist.size() > 0) {
							validateOnDemand(wtlist, wtarraylist, containerteam);
						}
					}
					Transaction transaction = new Transaction();
					ContainerTeam containerteam1;
					try {
						transaction.start();
						boolean changed = false;
						if (wtlist.size() > 0) {
							changed = true;
							addAdHocsForWTPrincipal(wtlist, containerteam);
							try {
								if (!invokeAddListeners) {// Should we allow the RUS listeners to execute?
									dispatchVetoableMultiObjectEvent("ADD_MEMBER", containerteam,
											null, wtlist, null, false);
								}
							} catch (WTPropertyVetoException wtpropertyvetoexception) {
								throw new WTException(wtpropertyvetoexception);
							}
						}

						// The team is fetched again through a fresh, deflated reference before and
						// after the role group changes. The copy read afterwards decides isShared
						// and is the one used for pending users, org groups and invitations.
						ContainerTeamReference containerteamreference = ContainerTeamReference
								.newContainerTeamReference(containerteam);
						containerteamreference.deflate();
						ContainerTeam containerteam2 = (ContainerTeam) containerteamreference.getObject();
						DirectoryHelperSvr.addMembers(wtgroup, vector);
						ContainerTeamReference containerteamreference1 = ContainerTeamReference
								.newContainerTeamReference(containerteam2);
						containerteamreference1.deflate();
						containerteam1 = (ContainerTeam) containerteamreference1.getObject();
						if (!containerteam1.isShared()) {
							// For a non-shared team only the first container found for the team is
							// updated in the pending users group.
							tryToAddOrRemovePrincipalsFromPendingUsersGroup(
									(ContainerTeamManaged) ((WTContainerRef) wtarraylist.get(0)).getObject(), vector,
									addOrRemove.ADD);
						}

						addUsersToOrgGroups(containerteam1, vector);
						added = true;
						transaction.commit();
						transaction = null;
					} finally {
						if (transaction != null) {
							transaction.rollback();
							added = false;
						}
					}
					// Invitations go out only after the commit succeeded and only when there were
					// new members. A rollback rethrows before this point.
					if (transaction == null && (wtlist.size() > 0)) {
						try {
							for (int k = 0; k < wtarraylist.size(); k++) {
								ContainerTeamManaged containerteammanaged2 = (ContainerTeamManaged) wtarraylist
										.getPersistable(k);
								// Only RUNNING containers with invitations enabled invite anyone.
								// Nothing is sent while the replace user service is running.
								if (containerteammanaged2.getCtmState().equals(ContainerTeamManagedState.RUNNING) &&
										containerteammanaged2.isSendInvitations() && !invokeAddListeners) {
									sendInvite(containerteammanaged2, containerteam1, wtlist, null,
											!containerteam1.isShared(), false);
									if (containerteam1.isShared()) {
										// a shared team sends its invitation only once
										break;
									}
								}
							}
						} catch (WTPropertyVetoException wtpropertyvetoexception) {
							wtpropertyvetoexception.printStackTrace();
						}
					}

				}
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
		}

		if (LOGGER_PERFORMANCE.isDebugEnabled()) {
			long endTime = System.currentTimeMillis();
			long timeElapsed = endTime - startTime;
			// Integer division truncates, so 1999 ms is logged as 1 second.
			LOGGER_PERFORMANCE.debug(
					"===>  SCTS: Time elapsed for addMember= " + String.valueOf(timeElapsed / 1000) + " seconds ");
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("   addMember - OUT");
		}
		return added;
	}

	/**
	 * When a shared team and its associated local team are both selected for
	 * extension, links the groups of both teams after the participants of the
	 * locally extendable team are initialized.
	 * 
	 * @param vector of extended team (ContainerTeamManaged)
	 * @exception WTException
	 **/
	@Override
	public void associateSharedAndLocalTeam(Vector vector) throws WTException {
		for (int i = 0; i < vector.size(); i++) {
			ContainerTeamManaged containerteammanaged = (ContainerTeamManaged) vector.get(i);
			ContainerTeamReference containerteamreference = containerteammanaged.getContainerTeamReference();
			ContainerTeamReference containerteamreference1 = containerteammanaged.getSharedTeamReference();
			// Only containers that have both a local team and a shared team are linked.
			if (containerteamreference != null && containerteamreference1 != null) {
				ContainerTeam containerteam = (ContainerTeam) containerteamreference.getObject();
				ContainerTeam containerteam1 = (ContainerTeam) containerteamreference1.getObject();
				if (containerteam1.isExtendable()) {
					// Each shared team group becomes a member of the local group of the same kind.
					// Local members thus include the shared team's members.
					DirectoryHelperSvr.addMember(
							findContainerTeamGroup(containerteam, "teamMembers", "teamMembers"),
							findContainerTeamGroup(containerteam1, "teamMembers", "teamMembers"));
					DirectoryHelperSvr.addMember(
							findContainerTeamGroup(containerteam, "INVITED", "INVITED"),
							findContainerTeamGroup(containerteam1, "INVITED", "INVITED"));
					DirectoryHelperSvr.addMember(
							findContainerTeamGroup(containerteam, "GUEST", "GUEST"),
							findContainerTeamGroup(containerteam1, "GUEST", "GUEST"));
					if (ContainerTeamHelper.useOrgGroups()) {
						DirectoryHelperSvr.addMember(
								findContainerTeamGroup(containerteam, null, "orgs"),
								findContainerTeamGroup(containerteam1, null, "orgs"));

					}
					// The shared role groups are collected first, then matched by name. A shared
					// role with no local group of that name is skipped.
					Enumeration enumeration1 = findContainerTeamGroups(containerteam1, "roleGroups");
					Vector vecRoleGrps = new Vector();
					for (; enumeration1.hasMoreElements(); vecRoleGrps.add((WTGroup) enumeration1.nextElement())) {
					}
					for (int k = 0; k < vecRoleGrps.size(); k++) {
						WTGroup wtgroup = (WTGroup) vecRoleGrps.get(k);
						WTGroup wtgroup1 = findContainerTeamGroup(containerteam, "roleGroups", wtgroup.getName());
						if (wtgroup1 != null) {
							DirectoryHelperSvr.addMember(wtgroup1, wtgroup);
						}

					}

				}
			}
		}

		// Linking runs for every container in the vector, including those whose shared team is not
		// extendable.
		linkSharedAndLocalTeam(vector);
	}

	/**
	 * Remove individual WTPrincipal from the role of the team
	 * 
	 * @param containerTeam ContainerTeam
	 * @param role          Role
	 * @param principal     WTPrincipal to remove
	 * @throws WTException
	 */
	@Override
	public void removeMember(ContainerTeam containerTeam, Role role, WTPrincipal principal) throws WTException {
		List<WTPrincipal> principalList = new ArrayList<>();
		principalList.add(principal);
		removeMembers(containerTeam, role, principalList);
	}

	/**
	 * Removes the principals in the list from the group of the role in the team.
	 * Does nothing for an empty or null list.
	 * 
	 * @param containerteam the ContainerTeam to change.
	 * @param role          Role
	 * @param vector        WTPrincipals to remove
	 * @exception WTException
	 */
	@Override
	public void removeMembers(ContainerTeam containerteam, Role role, List<WTPrincipal> vector) throws WTException {
		// An empty or null list returns before any access check.
		if (vector == null || vector.isEmpty()) {
			return;
		}

		WTPrincipal wtprincipal = vector.get(0);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("=> removeMember: team = " + containerteam.getName() + ", role = " + role
					+ ", first principal = " + wtprincipal.getName());
		}
		long startTime = System.currentTimeMillis();

		// MODIFY is checked before enforcement is turned off. The finally both rolls back an
		// unfinished transaction and restores enforcement.
		AccessControlHelper.manager.checkAccess(containerteam, AccessPermission.MODIFY);
		Transaction transaction = new Transaction();
		boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			transaction.start();
			WTGroup wtgroup = null;
			// The GUEST role is matched case-insensitively and uses the GUEST group instead of a
			// role group.
			if (role.toString().equalsIgnoreCase("GUEST")) {
				wtgroup = findGroup(containerteam, "GUEST", getRoleGroupName(role));
			} else {
				wtgroup = findGroup(containerteam, "roleGroups", getRoleGroupName(role));
			}

			vector = trimExplicitMembers(containerteam, vector, role, addOrRemove.REMOVE);

			DirectoryHelperSvr.removeMembers(wtgroup, vector);

			List summaryChanges = createTempMapList(role, vector, containerteam);
			ModifyTeamSummaryEvent.getSummaryEvent().contribute(containerteam, summaryChanges,
					"REMOVE_PARTICIPANT");

			removePrincipalsFromContainerInternals(containerteam, vector, role);
			if (!containerteam.isShared()) {
				// For a non-shared team only the first container found for the team is updated.
				tryToAddOrRemovePrincipalsFromPendingUsersGroup(
						(ContainerTeamManaged) findContainersForTeam(containerteam).get(0), vector,
						addOrRemove.REMOVE);
			}
			transaction.commit();
			transaction = null;
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
			SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
		}
		if (LOGGER_PERFORMANCE.isDebugEnabled()) {
			long endTime = System.currentTimeMillis();
			long timeElapsed = endTime - startTime;
			LOGGER_PERFORMANCE.debug(
					"===> SCTS: Time elapsed for removeMember= " + String.valueOf(timeElapsed / 1000) + " seconds ");

		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("   removeMember - OUT");
		}
	}

	/**
	 * Return true if the current user is the shared team manager
	 */
	@Override
	public Boolean isSharedTeamManager() throws WTException {
		WTPrincipal wtprincipal = SessionHelper.getPrincipal();
		// Enforcement is off only for the lookup and is restored in the finally.
		boolean isPrivAppEnabled = SessionServerHelper.manager.setAccessEnforced(false);
		WTOrganization wtorganization;

		try {
			wtorganization = OrganizationServicesHelper.manager.getOrganization(wtprincipal);
			// A user with no organization is never a shared team manager.
			if (wtorganization == null) {
				return false;
			}
			OrgContainer orgcontainer = WTContainerHelper.service.getOrgContainer(wtorganization);
			if (orgcontainer != null) {
				Enumeration enumeration1 = findSharedTeams(orgcontainer, false);
				ContainerTeam sharedTeam = null;
				if (enumeration1 != null) {
					while (enumeration1.hasMoreElements()) {
						// Each row from findSharedTeams holds the team at index 0.
						Object[] obj = (Object[]) enumeration1.nextElement();
						sharedTeam = (ContainerTeam) obj[0];

						// Membership in the admin role group of any shared team in the user's
						// organization container counts as manager.
						WTGroup stmManager = findContainerTeamGroup(sharedTeam, "roleGroups",
								WTContainerHelper.getAdminRole(ContainerTeam.class).toString());
						if (stmManager.isMember(wtprincipal)) {
							return true;
						}
					}
					return false;
				}
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(isPrivAppEnabled);
		}
		return false;
	}
}
