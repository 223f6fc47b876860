package wt.inf.team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.WTAclEntry;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.inf.container.WTContained;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.ObjectIsStaleException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.pom.UniquenessException;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.StandardQueueService;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;

public class StandardContainerTeamService extends StandardManager
        implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {

  static public StandardContainerTeamService service;

  private ProcessingQueue ctmdRecomputeMembershipQueue;
  private static final int RECOMPUTE_QUEUE_INTERVAL;

  private static final Logger LOGGER;

  /**
   * Returns each role at most once. A role already collected is not scanned again, even when
   * another role group maps to it. An empty list means the user is in none of the role groups.
   */
  private List getRoles(ContainerTeam ct, WTUser user) throws WTException {
    Vector roles = new Vector();
    Enumeration roleGrps = findContainerTeamGroups(ct, "roleGroups");
    while (roleGrps.hasMoreElements()) {
      WTGroup roleGrp = (WTGroup) roleGrps.nextElement();
      Role role = Role.toRole(roleGrp.getName());
      if (roles.contains(role)) {
        continue;
      }
      Enumeration e = OrganizationServicesHelper.manager.members(roleGrp, false, true);
      while (e.hasMoreElements()) {
        WTPrincipal p = (WTPrincipal) e.nextElement();
        if (p.equals(user)) {
          roles.add(role);
          break;
        }
      }
    }
    return roles;
  }

  /**
   * Returns null when either the user list or the container collection is empty, so callers must
   * accept null. undoCheckouts does.
   */
  private Map hasCheckedOutObjs(List userList, WTCollection containerColl) throws WTException {
    //finds the objects checked out by the given users in the given containers

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("=> hasCheckedOutObjs");
    }
    // The hash set drops duplicate users before the query.
    WTCollection removeList = new WTHashSet(userList.size());
    removeList.addAll(userList);
    if ((userList.size() != 0) && (containerColl.size() != 0)) {
      Map containers = WorkInProgressHelper.service.findCheckedOutObjects(removeList, containerColl);

      if (containers.size() != 0 && LOGGER.isDebugEnabled()) {
        LOGGER.debug("   hasCheckedOutObjs - OUT: " + containers.size() + " containers ");
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("   hasCheckedOutObjs - OUT: null");
      }
      return containers;
    }
    return null;
  }

  /**
   * A null or empty map does nothing. Every map value must be a WTHashSet. All values are merged
   * so the checkouts are undone in one call.
   */
  private void undoCheckouts(Map chkOutObj) throws WTException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("=> undoCheckouts: " + (chkOutObj == null ? 0 : chkOutObj.size()));
    }
    if ((chkOutObj == null) || (chkOutObj.size() == 0)) {
      return;
    }

    WTCollection collection = new WTHashSet();
    for (Iterator iter = chkOutObj.values().iterator(); iter.hasNext();) {
      collection.addAll((WTHashSet) iter.next());
    }
    try {
      WorkInProgressHelper.service.undoCheckouts(collection);
    } catch (WTPropertyVetoException e) {
      // The veto is wrapped so callers only deal with WTException.
      throw new WTException(e);
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("   hasCheckedOutObjs - OUT: null");
    }
  }

  /**
   * Each object is handled in its own transaction, so a failure partway through leaves earlier
   * objects already reassigned.
   */
  private void reassignPermissions(ContainerTeamManaged ctm, ContainerTeam ct, WTUser oldUser,
      WTUser newUser) throws WTException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("=> reasignPermissions: " + ct.getName() + ", old user = "
          + oldUser.getName() + ", new user = " + newUser.getName());
    }

    WTPrincipalReference oldUserRef = WTPrincipalReference.newWTPrincipalReference(oldUser);
    WTPrincipalReference newUserRef = WTPrincipalReference.newWTPrincipalReference(newUser);
    //find all the objects in this container for which this user
    //has had permissions associated

    List objs = findAHCObjects(ctm, oldUserRef);
    int cnt = objs.size();
    for (int i = 0; i < cnt; i++) {
      AdHocControlled adHocObj = (AdHocControlled) objs.get(i);
      reassignPermission(adHocObj, oldUserRef, newUserRef);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("   reasignPermissions - OUT");
    }
    return;

  }

  /**
   * Finds the objects in the container whose ACL entries match the principal. Only the WTContained
   * side of the join is selected, and each row's columns are flattened into one list. An object
   * matching several entries can appear more than once.
   */
  private List findAHCObjects(ContainerTeamManaged ctm, WTPrincipalReference user)
      throws WTException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("=> findAHCObjects: " + ctm.getName() + ", user = " + user.getName());
    }

    QuerySpec qs = new QuerySpec();
    int from_idx = qs.appendClassList(WTContained.class, true);
    int ac_idx = qs.appendClassList(WTAclEntry.class, false);

    String container_checkOutId = "containerReference.key.id";
    String aceId = "aclReference.key.id";
    String parentId = "thePersistInfo.theObjectIdentifier.id";
    String principalRefId = "principalReference.key.id";

    qs.appendWhere(new SearchCondition(WTContained.class, container_checkOutId, "=",
        PersistenceHelper.getObjectIdentifier(ctm).getId()), new int[] {from_idx});
    qs.appendAnd();
    //The condition below relates WTAclEntry AdHocControlled via aclReference
    qs.appendWhere(
        new SearchCondition(WTAclEntry.class, aceId, WTContained.class, parentId),
        new int[] {ac_idx, from_idx});
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(WTAclEntry.class, principalRefId, "=",
        Long.valueOf(user.hashCode())), new int[] {ac_idx});
    QueryResult qr = PersistenceHelper.manager.find(qs);
    List openCollection = new ArrayList();
    List items = qr.getObjectVectorIfc().getVector();
    for (int i = 0; i < items.size(); i++) {
      Object[] obj = (Object[]) items.get(i);
      for (int j = 0; j < obj.length; j++) {
        openCollection.add(obj[j]);
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("   findAHCObjects - OUT: " + openCollection.size());
    }
    return openCollection;
  }

  /**
   * Both keys are reassigned in one transaction, and each key only when the old principal holds
   * permissions under it.
   */
  private void reassignPermission(AdHocControlled adHocObj, WTPrincipalReference oldPrinc,
      WTPrincipalReference newPrinc) throws WTException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(
          "=> reasignPermission: " + getOid(adHocObj)
              + AccessControlHelper.manager.showPermissions(adHocObj) + "\n      old user = "
              + oldPrinc.getName() + ", new user = " + newPrinc.getName());
    }

    Transaction trx = new Transaction();
    try {
      trx.start();

      //only want to perform this if the user had previous permissions there
      if (AccessControlHelper.manager
          .getPermissions(adHocObj, oldPrinc, AdHocAccessKey.WNC_ACCESS_CONTROL)
          .hasMoreElements()) {
        AccessControlServerHelper.manager.reassignPermissions(adHocObj, oldPrinc, newPrinc,
            AdHocAccessKey.WNC_ACCESS_CONTROL);
      }

      if (AccessControlHelper.manager
          .getPermissions(adHocObj, oldPrinc, AdHocAccessKey.WNC_CONTAINER).hasMoreElements()) {
        AccessControlServerHelper.manager.reassignPermissions(adHocObj, oldPrinc, newPrinc,
            AdHocAccessKey.WNC_CONTAINER);
      }
      trx.commit();
      // Clearing the reference marks the commit as done, so the finally block does not roll back.
      trx = null;
    } finally {
      if (trx != null) {
        trx.rollback();
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("   reasignPermission - OUT: "
          + AccessControlHelper.manager.showPermissions(adHocObj));
    }
    return;
  }

  /**
   * Looks the queue up or creates it on first use and keeps it in the field afterwards. Access
   * enforcement is switched off only for this step and restored in the finally block.
   */
  public ProcessingQueue getRecomputeQueue() throws WTException {
    boolean bEnforce = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      if (ctmdRecomputeMembershipQueue == null) {
        ctmdRecomputeMembershipQueue =
            QueueHelper.manager.getQueue("CtmdRecomputeMembershipQueue");
        if (ctmdRecomputeMembershipQueue == null) {
          ctmdRecomputeMembershipQueue =
              createQueue("CtmdRecomputeMembershipQueue", RECOMPUTE_QUEUE_INTERVAL);
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(bEnforce);
    }
    return ctmdRecomputeMembershipQueue;
  }

  /**
   * Creates the queue as the administrator and always restores the caller's principal. If the
   * queue already exists, the stale-object or uniqueness failure is answered by fetching the
   * existing queue.
   */
  private ProcessingQueue createQueue(String qName, int qInterval) throws WTException {
    ProcessingQueue q = null;

    //the queue is created as the administrator
    WTPrincipal oldPrin = SessionContext
        .setEffectivePrincipal(SessionHelper.manager.getAdministrator());

    try {
      StandardQueueService qService =
          ((StandardQueueService) ManagerServiceFactory.getDefault()
              .getManager(StandardQueueService.class));
      q = qService.createQueue(qName, true);
    } catch (ObjectIsStaleException e) {
      q = QueueHelper.manager.getQueue(qName);
    } catch (UniquenessException e) {
      q = QueueHelper.manager.getQueue(qName);
    } finally {
      SessionContext.setEffectivePrincipal(oldPrin);
    }

    return q;
  }

  public static void recompute(ObjectIdentifier oid) throws WTException {
    recompute(oid, null, null);
  }

  /**
   * The identifier may be a team or a managed container. A deleted object ends the recompute
   * quietly.
   */
  public static void recompute(ObjectIdentifier oid, String operation, WTCollection list)
      throws WTException {
    ContainerTeam ct = null;
    try {
      Persistable p = PersistenceHelper.manager.refresh(oid);
      if (p instanceof ContainerTeam) {
        ct = (ContainerTeam) p;
      } else if (p instanceof ContainerTeamManaged) {
        ct = (ContainerTeam) ((ContainerTeamManaged) p).getContainerTeamReference().getObject();
      }
    } catch (ObjectNoLongerExistsException x) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("=> container team - OUT (container team deleted): " + oid);
      }
      return;
    }

    // The static entry point works through the shared service instance.
    List managedContainers = service.findContainersForTeam(ct);
    if (managedContainers.size() == 1
        && ((ContainerTeamManaged) managedContainers.get(0)).getPersistInfo()
            .getMarkForDelete() < 0) {
      //a single container with a negative delete mark is not recomputed, only its cache entry is cleared
      getRecomputeQueueCache().remove(PersistenceHelper.getObjectIdentifier(ct));
      return;
    }
    service.recompute(ct, operation, list);
  }

  /**
   * Works out which users joined or left the team. With organization groups on, it syncs the
   * per-organization groups. Otherwise it compares the teamMembers and INVITED groups, either for
   * the given users or for all team members. It then updates ad hoc access, fires member events,
   * clears the queue cache entry and sends invitations.
   */
  private void recompute(final ContainerTeam ct, String operation, WTCollection list)
      throws WTException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("=> recompute: " + ct.getName());
    }

    //this is for the optimization of only calculating deltas for newly added or
    //removed users.
    Set htmlUsers = null;

    // Elements that are not a principal or a reference to one are skipped. Groups are expanded to
    // their members through members(), and every member is cast to WTUser.
    if (list != null && list.size() > 0 && !ContainerTeamHelper.useOrgGroups()) {
      Iterator iter = list.iterator();
      htmlUsers = new HashSet();
      while (iter.hasNext()) {
        WTPrincipal tmp = null;
        Object obj = iter.next();
        if (obj instanceof WTPrincipal) {
          tmp = (WTPrincipal) obj;
        } else if (obj instanceof WTPrincipalReference) {
          tmp = (WTPrincipal) ((WTPrincipalReference) obj).getObject();
        } else if (obj instanceof ObjectReference) {
          tmp = (WTPrincipal) ((ObjectReference) obj).getObject();
        }

        if (tmp instanceof WTUser) {
          htmlUsers.add(tmp);
        } else if (tmp instanceof WTGroup) {
          Enumeration userGrpMembers = ((WTGroup) tmp).members();
          while (userGrpMembers.hasMoreElements()) {
            htmlUsers.add((WTUser) userGrpMembers.nextElement());
          }
        }
      }
    }

    Vector allInvitedUsers = new Vector();
    WTHashSet addedUsers = new WTHashSet();
    WTHashSet removedUsers = new WTHashSet();
    if (ContainerTeamHelper.useOrgGroups()) {
      Transaction trx = new Transaction();
      Enumeration users = ct.getMembers(true).elements();
      Map allGroups = new HashMap();
      collateUsersToOrgGroups(users, allGroups, ct);

      Enumeration e = findContainerTeamGroups(ct, "orgs");
      try {
        trx.start();

        while (e.hasMoreElements()) {
          WTGroup orgGrp = (WTGroup) e.nextElement();
          // Taking the entry out of the map means each organization group is compared at most
          // once.
          if (allGroups.containsKey(orgGrp)) {
            //have a comparison mechanism to see what updates were made to this group
            //need to make a new enumeration for the users and then also determine if
            //any side effects for container teams
            Set groupUserSet = (Set) allGroups.remove(orgGrp);
            WTPrincipal[] obsoleteUsers = calculateUsersToRemove(orgGrp, groupUserSet);
            WTPrincipal[] newUsers = calculateUsersToAdd(orgGrp, groupUserSet, allInvitedUsers);
            OrganizationServicesHelper.manager.removeMembers(orgGrp, obsoleteUsers);
            // A shared team has no single container, so the pending users group is only maintained
            // for an unshared team, through its first managed container.
            if (ct.isShared()) {
              for (WTPrincipal user : obsoleteUsers) {
                removedUsers.add(user);
              }
              for (WTPrincipal user : newUsers) {
                addedUsers.add(user);
              }
            } else {
              ContainerTeamManaged ctm = (ContainerTeamManaged) findContainersForTeam(ct).get(0);
              //also keep the pending users group up to date
              for (WTPrincipal user : obsoleteUsers) {
                tryToRemovePrincipalFromPendingUsersGroup(ctm, user);
                removedUsers.add(user);
              }
              for (WTPrincipal user : newUsers) {
                tryToAddPrincipalToPendingUsersGroup(ctm, user);
                addedUsers.add(user);
              }
            }
            OrganizationServicesHelper.manager.addMembers(orgGrp, newUsers);
          } else {
            //the check below is just to ignore the ORGS grp which doesn't have a parent group
            if (!orgGrp.getName().equals("orgs")) {
              //this organization is no longer in use by the container team so delete project members
              Enumeration orgUsers = OrganizationServicesHelper.manager.members(orgGrp, true, false);
              WTHashSet orgUsersSet = new WTHashSet();
              while (orgUsers.hasMoreElements()) {
                orgUsersSet.add(orgUsers.nextElement());
              }
              removeAdHocsForUsers(orgUsersSet, ct);

              //only groups named after an organization have a confirmed organization
              WTOrganization org = findOrganizationForGroup(orgGrp.getName());
              if (org != null) {
                removeAdHocsForConfirmedOrg(org, ct);
              }

              //delete the organization group that is no longer used by the team
              OrganizationServicesHelper.manager.delete(orgGrp);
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
    } else {
      // The delta checks run only when an operation is given and the user list was non-empty.
      // Otherwise every team member is checked.
      if (operation != null && htmlUsers != null) {
        WTGroup teamMembersGroup =
            findContainerTeamGroup(ct, "teamMembers", "teamMembers");
        ObjectIdentifier teamMembersOid = teamMembersGroup.getPersistInfo().getObjectIdentifier();
        // PRE_ADD: a user whose parent groups do not include teamMembers is counted as added and
        // is invited.
        if (operation.equals("PRE_ADD")) {
          Iterator iter = htmlUsers.iterator();
          while (iter.hasNext()) {
            boolean notFound = true;
            WTUser user = (WTUser) iter.next();
            Set keys = OrganizationServicesHelper.manager.parentGroupMap(user).keySet();
            Iterator keyIter = keys.iterator();
            while (keyIter.hasNext()) {
              ObjectIdentifier groupOid = (ObjectIdentifier) keyIter.next();
              if (teamMembersOid.equals(groupOid)) {
                notFound = false;
                break;
              }
            }
            if (notFound) {
              addedUsers.add(user);
              allInvitedUsers.add(user);
            }
          }
        } else if (operation.equals("REMOVE")) {
          Iterator iter = htmlUsers.iterator();
          while (iter.hasNext()) {
            boolean found = false;
            WTUser user = (WTUser) iter.next();
            Set keys = OrganizationServicesHelper.manager.parentGroupMap(user).keySet();
            Iterator keyIter = keys.iterator();
            while (keyIter.hasNext()) {
              ObjectIdentifier groupOid = (ObjectIdentifier) keyIter.next();
              if (teamMembersOid.equals(groupOid)) {
                found = true;
                break;
              }
            }
            if (!found) {
              removedUsers.add(user);
            }
          }
        } else if (operation.equals("RECOMPUTE_GROUP")) {
          //check the given users and the current INVITED members against the team members group
          WTGroup invitedGrp = findContainerTeamGroup(ct, "INVITED", "INVITED");
          ObjectIdentifier invitedOid = invitedGrp.getPersistInfo().getObjectIdentifier();
          Iterator iter = htmlUsers.iterator();
          Set allHtmlUsers = new HashSet();
          while (iter.hasNext()) {
            WTUser user = (WTUser) iter.next();
            //keep a set of all of htmlUsers so they are not checked again below
            allHtmlUsers.add(user);
            checkInvitedAndTeamMembersMembership(user, allInvitedUsers, addedUsers, removedUsers,
                teamMembersOid, invitedOid);
          }

          //now check the invited members that were not among the htmlUsers
          Enumeration invitedUsers = invitedGrp.members();
          while (invitedUsers.hasMoreElements()) {
            WTUser invitedUser = (WTUser) invitedUsers.nextElement();
            //if we haven't already dealt with this user do so now.
            if (!allHtmlUsers.contains(invitedUser)) {
              checkInvitedAndTeamMembersMembership(invitedUser, allInvitedUsers, addedUsers,
                  removedUsers, teamMembersOid, invitedOid);
            }
          }
        }
      } else {
        //this is the "recompute" process
        WTGroup teamMembersGroup =
            findContainerTeamGroup(ct, "teamMembers", "teamMembers");
        ObjectIdentifier teamMembersOid = teamMembersGroup.getPersistInfo().getObjectIdentifier();
        WTGroup invitedGrp = findContainerTeamGroup(ct, "INVITED", "INVITED");
        ObjectIdentifier invitedOid = invitedGrp.getPersistInfo().getObjectIdentifier();
        Enumeration users = teamMembersGroup.members();
        while (users.hasMoreElements()) {
          WTUser user = (WTUser) users.nextElement();
          checkInvitedAndTeamMembersMembership(user, allInvitedUsers, addedUsers, removedUsers,
              teamMembersOid, invitedOid);
        }
      }
    }

    // These run before the overlap between the two sets is dropped below, so a user found in both
    // sets gets ad hoc access added and then removed.
    addAdHocsForWTPrincipal(addedUsers, ct);
    removeAdHocsForUsers(removedUsers, ct);

    Transaction trx = new Transaction();
    try {
      trx.start();

      try {
        //drop users that are both added and removed from both sets
        HashSet removedUsersSet = new HashSet(removedUsers);
        HashSet addedUsersSet = new HashSet(addedUsers);
        // The copies are taken before either removeAll, so both removals use the original
        // contents. For example, added {a,b} and removed {b,c} become added {a} and removed {c}.
        // Removing in place without the copies would leave removed as {b,c}.
        addedUsers.removeAll(removedUsersSet);
        removedUsers.removeAll(addedUsersSet);

        WTList addedUsersList = new WTArrayList(addedUsers);
        if (addedUsersList.size() > 0) {
          // A veto is printed and not rethrown, so it does not stop the transaction or the removal
          // event below.
          dispatchVetoableMultiObjectEvent("ADD_MEMBER", ct, null, addedUsersList, null, false);
        }
      } catch (WTPropertyVetoException wpve) {
        wpve.printStackTrace();
      }

      try {
        WTList removedUsersList = new WTArrayList(removedUsers);
        if (removedUsersList.size() > 0) {
          dispatchVetoableMultiObjectEvent("REMOVE_MEMBER", ct, removedUsersList, null, null, false);
        }
      } catch (WTPropertyVetoException wpve) {
        wpve.printStackTrace();
      }

      // The cache entry for this team is cleared on both commit and rollback, so the team can be
      // queued for recompute again whichever way the transaction ends.
      Transaction.addTransactionListener(new TransactionListener() {
        public void notifyCommit() {
          removeEntry();
        }

        public void notifyRollback() {
          removeEntry();
        }

        public void removeEntry() {
          try {
            getRecomputeQueueCache().remove(getOid(ct));
          } catch (WTException e) {
            e.printStackTrace();
          }
        }
      });
      trx.commit();
      trx = null;
    } finally {
      if (trx != null) {
        trx.rollback();
      }
      // This runs in the finally block, so invitations go out after a commit, after a rollback,
      // and while an exception from the transaction is propagating.
      try {
        List managedObjs = findContainersForTeam(ct);
        for (int i = 0; i < managedObjs.size(); i++) {
          ContainerTeamManaged container = (ContainerTeamManaged) managedObjs.get(i);
          if (container.isSendInvitations()) {
            sendInvite(container, ct, new WTArrayList(allInvitedUsers), null, true, false);
          }
        }
      } catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("   recompute - OUT");
    }
  }

  /**
   * Sorts one user by its direct parent groups. A team member who is not invited is counted as
   * added and invited. An invited user who is not a team member is counted as removed. A user in
   * both groups or in neither is left unchanged.
   */
  private void checkInvitedAndTeamMembersMembership(WTUser user, Vector allInvitedUsers,
      Set addedUsers, Set removedUsers, ObjectIdentifier teamMembersOid, ObjectIdentifier invitedOid)
      throws WTException {
    boolean invitedUser = false;
    boolean teamMember = false;
    Set keys = OrganizationServicesHelper.manager.parentGroupMap(user).keySet();
    Iterator keyIter = keys.iterator();
    while (keyIter.hasNext()) {
      ObjectIdentifier oid = (ObjectIdentifier) keyIter.next();
      if (teamMembersOid.equals(oid)) {
        teamMember = true;
      } else if (invitedOid.equals(oid)) {
        invitedUser = true;
      }

      if (invitedUser && teamMember) {
        //break because there's no point in looping any more
        break;
      }
    }

    if (teamMember && !invitedUser) {
      addedUsers.add(user);
      allInvitedUsers.add(user);
    } else if (!teamMember && invitedUser) {
      removedUsers.add(user);
    }
  }

  /**
   * Recursively maps each user to the organization group of its organization, creating the group
   * when needed. Groups are expanded into their members. Users with no organization are left out.
   * Elements that are not principals must be principal references.
   */
  private void collateUsersToOrgGroups(Enumeration users, Map allGroups, ContainerTeam ct)
      throws WTException {
    if (!ContainerTeamHelper.useOrgGroups()) {
      return;
    }

    while (users.hasMoreElements()) {
      Object obj = users.nextElement();
      WTPrincipal userOrGrp = null;
      if (obj instanceof WTPrincipal) {
        userOrGrp = (WTPrincipal) obj;
      } else {
        userOrGrp = ((WTPrincipalReference) obj).getPrincipal();
      }

      if (userOrGrp instanceof WTUser) {
        WTOrganization org = ((WTUser) userOrGrp).getOrganization();
        if (org != null) {
          WTGroup orgGrp = createAndOrGetGroup(ct, "orgs", getOrgGroupName(org));
          Set orgUsers = (Set) allGroups.get(orgGrp);
          if (orgUsers == null) {
            orgUsers = new HashSet();
            allGroups.put(orgGrp, orgUsers);
          }
          orgUsers.add(userOrGrp);
        }
      } else {
        //this is a WTGroup so now collate its users
        Enumeration e =
            OrganizationServicesHelper.manager.members((WTGroup) userOrGrp, true);
        collateUsersToOrgGroups(e, allGroups, ct);
      }
    }
  }

  /**
   * Returns null when the name has no numeric prefix or the lookup fails. Both failures are
   * printed, not thrown.
   */
  private WTOrganization findOrganizationForGroup(String name) throws WTException {
    WTOrganization org = null;
    try {
      //strip the four-character suffix from the group name to get the organization id
      long orgNum = Long.parseLong(name.substring(0, name.length() - 4));
      ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(WTOrganization.class, orgNum);
      org = (WTOrganization) OrganizationServicesHelper.manager.getPrincipal(oid);
    } catch (WTException e) {
      e.printStackTrace();
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return org;
  }

  /**
   * Each user returned is also appended to allInvitedUsers so an invitation goes out. An empty set
   * gives a zero-length array.
   */
  private WTPrincipal[] calculateUsersToAdd(WTGroup orgGrp, Set groupUserSet, Vector allInvitedUsers)
      throws WTException {
    Iterator iter = groupUserSet.iterator();
    Set usersToBeAdded = new HashSet();
    while (iter.hasNext()) {
      WTUser user = (WTUser) iter.next();
      //skip users that are not persisted yet or already members
      if (user.getPersistInfo().isPersisted() && !orgGrp.isMember(user)) {
        usersToBeAdded.add(user);
        allInvitedUsers.add(user);
      }
    }
    WTPrincipal addArray[] = new WTPrincipal[usersToBeAdded.size()];
    int cnt = 0;
    iter = usersToBeAdded.iterator();
    while (iter.hasNext()) {
      addArray[cnt++] = (WTPrincipal) iter.next();
    }
    return addArray;
  }

}
