package wt.inf.team;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.access.AccessControlServerHelper;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.events.KeyedEvent;
import wt.fc.IdentityServiceEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteManagerEvent;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderServiceEvent;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.library.WTLibrary;
import wt.method.MethodContext;
import wt.org.OrganizationServicesEvent;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.queue.ScheduleQueue;
import wt.sandbox.SandboxServiceCheckoutEvent;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Container team service that registers listeners for team, domain, principal, folder, checkout,
 * delete and identity events, and dispatches team membership events.
 */
public class StandardContainerTeamService extends StandardManager implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {
  private static final String CLASSNAME = StandardContainerTeamService.class.getName();

  public static StandardContainerTeamService service;

  private static String GUEST_GROUP_DELETED = "GUEST_GROUP_DELETED";

  // Method context key telling whether shared team invitations should be sent.
  public static final Object SEND_SHARED_INVITATIONS;

  private static final Logger LOGGER;

  /**
   * Every handler here is vetoable. A WTException thrown by any of them propagates to the
   * operation that dispatched the event.
   */
  protected void registerAsListener() throws ManagerException 
  {
    final ManagerService manager = this.getManagerService();

    // Veto deletion of a container team that is still in use.
    manager.addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {

          public void notifyVetoableEvent(Object eventIn) throws WTException {
            PersistenceManagerEvent pEvent = (PersistenceManagerEvent) eventIn;
            Persistable pObj = pEvent.getTarget();

            if (pObj instanceof ContainerTeam) {
              ContainerTeam team = (ContainerTeam) pObj;
              QueryResult qr = whereUsed(team);
              String uses = getStringOfObjectIdentities(qr);
              // A delete is vetoed only when at least one use exists. The message carries the team
              // name, the count and the identities of the users.
              if (qr.size() > 0) {
                Object[] objs = {team.getName(), String.valueOf(qr.size()), uses};
                throw new WTException("wt.inf.team.teamResource", "49", objs);
              }
            }
          }
        },
        PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

    // Delete the guest group of a container team, and veto deletion of a domain
    // that still belongs to a shared team.
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        PersistenceManagerEvent e = (PersistenceManagerEvent) eventIn;
        Persistable obj = e.getTarget();
        MethodContext mc = MethodContext.getContext();
        Object status = mc.get(GUEST_GROUP_DELETED);

        // The identity test matches only the Boolean.TRUE instance, so a separately created true
        // value does not count. When set, this skips both the guest group deletion and the domain
        // veto below.
        if (status == Boolean.TRUE) {
          return;
        } else if (obj instanceof ContainerTeam) {
          WTGroup guestGroup = findContainerTeamGroup(((ContainerTeam) obj),
              "GUEST", "GUEST");

          // Access enforcement is off only around the delete, so the guest group goes away
          // whatever rights the current user has. The finally block restores the previous setting
          // even when the delete throws.
          boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);

          try {
            DirectoryHelperSvr.delete(guestGroup);
          } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
          }
        }
        else {
          // The domain veto is bypassed while SHARED_TEAM_DELETION is in the transaction context,
          // which lets a shared team's own deletion remove its domain.
          if (obj instanceof AdministrativeDomain
              && !Transaction.containsKeyInContext(
                  "SHARED_TEAM_DELETION", false, false)) {
            AdministrativeDomain domain = (AdministrativeDomain) obj;
            if (isSharedTeamAvailableByName(domain.getName()) == true) {
              String displayPath =
                  AdministrativeDomainHelper.manager.getDisplayPathOfDomain(
                      AdminDomainRef.newAdminDomainRef(domain));
              Object[] objs = {displayPath};
              throw new WTException("wt.inf.team.teamResource", "93", objs);
            }
          }
        }
      }
    }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

    // Send shared team invitations and rename the domain of a shared team
    // if the team name has changed.
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableMultiObjectEvent(Object event) throws ClassNotFoundException, WTException {
        KeyedEvent keyedEvent = (KeyedEvent) event;
        WTCollection wtc = (WTCollection) keyedEvent.getEventTarget();
        MethodContext mc = MethodContext.getContext();
        // Invitations are sent only when the method context flag is the Boolean.TRUE instance.
        // Only the team-managed members of the modified batch receive one.
        if (Boolean.TRUE == mc.get(SEND_SHARED_INVITATIONS)) {
          @SuppressWarnings("rawtypes")
          Iterator iter = wtc.subCollection(ContainerTeamManaged.class, true).persistableIterator();
          while (iter.hasNext()) {
            ContainerTeamManaged containerTeamManaged = (ContainerTeamManaged) iter.next();
            sendSharedTeamInvite(containerTeamManaged);
          }
        }

        // Handle shared team name changes
        ContainerTeamReference teamRef;
        WTCollection teams = wtc.subCollection(ContainerTeam.class);
        Object[] wtManagedTeams = teams.toArray();
        for (int j = 0, len = wtManagedTeams.length; j < len; j++) {
          // Only entries held as ContainerTeamReference are handled. Other elements of the
          // subcollection are skipped.
          if (wtManagedTeams[j] instanceof ContainerTeamReference) {
            teamRef = (ContainerTeamReference) wtManagedTeams[j];

            ContainerTeam team = (ContainerTeam) teamRef.getObject();
            // Only teams that are both shared and already persisted have a domain to rename.
            if (team.isShared()
                && team.getPersistInfo().isPersisted()
            ) {
              try {
                AdministrativeDomain domain = ContainerTeamHelper.service.getSharedDomain(team);
                // The comparison ignores case, so a case-only rename is not written to the domain.
                // For example, team "Alpha" with domain "ALPHA" causes no save. A null domain is
                // skipped.
                if (domain != null && !domain.getName().equalsIgnoreCase(team.getName())) {
                  domain.setName(team.getName());
                  PersistenceHelper.manager.save(domain);
                }
              }
              catch (WTPropertyVetoException pve) {
                // A veto on the domain name is printed and swallowed, so it never vetoes the team
                // modification itself.
                pve.printStackTrace();
              }
              } // if
          } // if
        } // for
      } // method
    }, // implementation
    PersistenceManagerEvent.generateEventKey("POST_MODIFY"));


    // Add default AdH0c to objects stored in containers
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableMultiObjectEvent(Object event) throws ClassNotFoundException, WTException {
        KeyedEvent keyedEvent = (KeyedEvent) event;
        WTCollection wtcoll = (WTCollection) keyedEvent.getEventTarget();
        WTCollection allIn = wtcoll.subCollection(WTContained.class, true);

            WTCollection checkoutsSet = new WTArrayList();
            // Objects already recorded in the transaction's access-control set are skipped. When
            // no set exists, an empty local set is used and nothing is skipped. That local set is
            // not put back into the global map.
            WTHashSet alreadySet = (WTHashSet)Transaction.getGlobalMap().get(AccessControlServerHelper.ACCESS_CONTROL_ALREADY_SET);
            if (alreadySet == null) {
             alreadySet = new WTHashSet();
            }

            @SuppressWarnings("rawtypes")
            Iterator iter = allIn.persistableIterator();
            while (iter.hasNext()) {
            WTContained obj = (WTContained) iter.next();
            // The store path passes true as the second argument, while the checkout path passes
            // false. Keep each as it is when changing either one.
            if (isContainerAdHocApplicable(obj) == true &&
                isObjectAdHocApplicable(obj, true) == true) {
               if (alreadySet.contains(obj) == false) {
                checkoutsSet.add(obj);
              }
            }
          }

          if (checkoutsSet.isEmpty() == false) {
            // The default ACL is applied once for the whole batch rather than once per object.
            setDefaultAdHocAcl(checkoutsSet);
          }

      } // method
    }, // implementation
    PersistenceManagerEvent.generateEventKey("POST_STORE"));


    // Add default AdH0c to objects checked out to container
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableMultiObjectEvent(Object event) throws ClassNotFoundException, WTException {
        SandboxServiceCheckoutEvent keyedEvent = (SandboxServiceCheckoutEvent) event;
            WTCollection checkoutsInSet = new WTArrayList();
            WTCollection checkoutsSet = keyedEvent.getWorkingCopies();
            @SuppressWarnings("rawtypes")
            Iterator iter = checkoutsSet.persistableIterator();
            while (iter.hasNext()) {
            WTContained docobj = (WTContained) iter.next();
            if (docobj instanceof WTContained) {
              // The container is looked up here, and the object itself is checked separately with
              // false as the second argument.
              WTContainer container = WTContainerServerHelper.getContainer(docobj, true);
              if (isContainerAdHocApplicable(container) == true &&
                isObjectAdHocApplicable(docobj, false) == true) {
                checkoutsInSet.add(docobj);
              }
            }
          }

          // If we have objects
          if (checkoutsInSet.isEmpty() == false) {
            setDefaultAdHocAcl(checkoutsInSet);
          }

      } // method
    }, // implementation
    SandboxServiceCheckoutEvent.generateEventKey("POST_SB_CHECKOUT_EVENT"));


    // Add default AdH0c to objects moved to container
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableMultiObjectEvent(Object event) throws ManagerException, ClassNotFoundException, WTException {
        FolderServiceEvent fsEvent = (FolderServiceEvent) event;
        WTValuedMap changes = (WTValuedMap) fsEvent.getEventTarget();

        WTCollection allIn = new WTArrayList();

        // This map gives the entry as it was before the move. The source container is read from
        // that old entry, and applicability is then checked against the destination folder.
        WTValuedMap map = fsEvent.getTargetsToSources();
        @SuppressWarnings("rawtypes")
        Set set = changes.entrySet();
        @SuppressWarnings("rawtypes")
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
          WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
          FolderEntry newThing = (FolderEntry) entry.getKeyAsPersistable();
          if (newThing instanceof WTContained) {
            FolderEntry oldThing = (FolderEntry) map.getPersistable(newThing);
            Folder folder = (Folder) entry.getValueAsPersistable();
            WTContainer src = WTContainerServerHelper.getContainer((Folder) oldThing, true);
            // Objects moved out of a project get no default ad hoc access
            if (src instanceof Project2) {
               continue;
            } else {
            if (isContainerAdHocApplicable(folder) == false ||
                isObjectAdHocApplicable(newThing, true) == false) {
              continue;
            }
      
            allIn.add(newThing);
          }
        }
      }

        if (allIn.isEmpty() == false) {
          setDefaultAdHocAcl(allIn);
        }
          } // method
    }, // implementation
        FolderServiceEvent.generateEventKey("POST_CHANGE_FOLDER"));

    // Handle a user that is about to be disabled.
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        OrganizationServicesEvent orgEvent = (OrganizationServicesEvent) eventIn;
        WTPrincipal principal = orgEvent.getPrincipal();
        if (principal instanceof WTUser) {
          WTUser user = (WTUser) principal;
          handleDisabledWTUser(user, false);
        }
      }
    }, OrganizationServicesEvent.generateEventKey("PRE_DISABLE"));


    // Handle disabled non-internal groups and disabled users
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        OrganizationServicesEvent orgEvent = (OrganizationServicesEvent) eventIn;
        WTPrincipal principal = orgEvent.getPrincipal();
        // Internal groups are not handled here. A disabled non-internal group takes precedence
        // over the user branch.
        if (principal instanceof WTGroup && ((WTGroup) principal).isInternal() == false) {
          handleDisabledWTGroup((WTGroup) principal);
        }
        else if (principal instanceof WTUser) {
          handleDisabledWTUser((WTUser) principal, true);
        }
      }
    }, OrganizationServicesEvent.generateEventKey("POST_DISABLE"));


    // Recompute team membership upon a membership change of a non-internal group.
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        OrganizationServicesEvent orgEvent = (OrganizationServicesEvent) eventIn;
        WTPrincipal mod = orgEvent.getPrincipal();
        // Users and internal groups are ignored. Only non-internal groups drive a recompute.
        if (!(mod instanceof WTGroup && ((WTGroup) mod).isInternal() == false)) {
          return;
        }

        String type = orgEvent.getChangeType();
        // With org groups in use, every change type triggers a recompute. Otherwise only PRE_ADD
        // and REMOVE do.
        if (ContainerTeamHelper.useOrgGroups() ||
            type.equals("PRE_ADD") ||
            type.equals("REMOVE")) {
          recomputeMembership((WTGroup) mod, type, orgEvent.getMemberRefs());
        }
      }
    }, OrganizationServicesEvent.generateEventKey("MEMBERSHIP_CHANGE"));


    // Mark the container team deleted when its container is marked for delete.
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        DeleteManagerEvent deleteEvent = (DeleteManagerEvent) eventIn;
        Object obj = deleteEvent.getEventTarget();
        // Only team-managed containers have a team to mark. Other delete targets are ignored.
        if (obj instanceof ContainerTeamManaged) {
          markContainerTeamDeleted((ContainerTeamManaged) obj);
        }
      }
    }, DeleteManagerEvent.generateEventKey("PRE_MARK_FOR_DELETE"));


    // LDAP Hook
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        DeleteManagerEvent deleteEvent = (DeleteManagerEvent) eventIn;
        Object obj = deleteEvent.getEventTarget();
        if (!(obj instanceof ContainerTeamManaged)) {
          return;
        }

        // Without a delete queue, the rename runs inline in the current call. With one, the work
        // is queued by object identifier and the method is resolved by name on this class, so the
        // queued method name and parameter type must stay in step with it.
        ScheduleQueue queue = WTContainerServerHelper.service.getDeleteQueue();
        if (queue == null) {
          // LDAP Hook
          renameLDAPnode((ContainerTeamManaged) obj);
        } else {
          WTPrincipal oldPrincipal = SessionHelper.manager.getAdministrator();
          // The effective principal is switched to the administrator only while the entry is
          // queued. The returned previous principal is restored in the finally block even if
          // queuing fails.
          WTPrincipal setPrincipal = SessionContext.setEffectivePrincipal(oldPrincipal);
          try {
            queue.addEntry(
                oldPrincipal,
                "renameLDAPnode",
                CLASSNAME,
                new Class[] {ObjectIdentifier.class},
                new Object[] {PersistenceHelper.getObjectIdentifier((ContainerTeamManaged) obj)},
                new Timestamp(System.currentTimeMillis()));
          } finally {
            SessionContext.setEffectivePrincipal(setPrincipal);
          }
        }
      }
    }, DeleteManagerEvent.generateEventKey("POST_MARK_FOR_DELETE"));


    // Mark the container team restored before its container is restored.
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        DeleteManagerEvent deleteEvent = (DeleteManagerEvent) eventIn;
        Object obj = deleteEvent.getEventTarget();
        if (!(obj instanceof ContainerTeamManaged)) {
          return;
        }

        markContainerTeamRestored((ContainerTeamManaged) obj);
      }
    }, DeleteManagerEvent.generateEventKey("PRE_RESTORE_MARK_FOR_DELETE"));

    // After restore, populate an empty administrators role and rename the LDAP node.
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        DeleteManagerEvent deleteEvent = (DeleteManagerEvent) eventIn;
        Object obj = deleteEvent.getEventTarget();
        if (!(obj instanceof ContainerTeamManaged)) {
          return;
        }

        ContainerTeamManaged container = (ContainerTeamManaged) obj;

        WTGroup adminGroup = container.getAdministrators();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(" container: " + container + ", adminGroup: " + adminGroup);
        }
        // The role is rebuilt from the administrators group name only when that group is virtually
        // empty. No user is excluded from that emptiness test.
        if (isVirtuallyEmpty(adminGroup, (WTUser) null)) {
          Role role = Role.toRole(adminGroup.getName());
          autoPopulateAdminRole(container, role);
        }
          // LDAP Hook
        ScheduleQueue queue = WTContainerServerHelper.service.getDeleteQueue();
        if (queue == null) {
          renameLDAPnode((ContainerTeamManaged) obj);
        } else {
          WTPrincipal oldPrincipal = SessionHelper.manager.getAdministrator();
          WTPrincipal setPrincipal = SessionContext.setEffectivePrincipal(oldPrincipal);
          try {
            queue.addEntry(
                oldPrincipal,
                "renameLDAPnode",
                CLASSNAME,
                new Class[] {ObjectIdentifier.class},
                new Object[] {PersistenceHelper.getObjectIdentifier((ContainerTeamManaged) obj)},
                new Timestamp(System.currentTimeMillis()));
          } finally {
            SessionContext.setEffectivePrincipal(setPrincipal);
          }
        }

      }
    }, DeleteManagerEvent.generateEventKey("POST_RESTORE_MARK_FOR_DELETE"));

    // Remove principal ad-hocs when a container becomes unrestorable.
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        DeleteManagerEvent deleteEvent = (DeleteManagerEvent) eventIn;
        Object obj = deleteEvent.getEventTarget();
        if (!(obj instanceof ContainerTeamManaged)) {
          return;
        }

        // This follows the same inline-or-queued rule as the LDAP rename. The queued entry names
        // removeWTPrincipalAdHocs and takes an ObjectIdentifier.
        ScheduleQueue queue = WTContainerServerHelper.service.getDeleteQueue();
        if (queue == null) {
          removeWTPrincipalAdHocs((ContainerTeamManaged)obj);
        }
        else {
          WTPrincipal oldPrincipal = SessionHelper.manager.getAdministrator();
          WTPrincipal setPrincipal = SessionContext.setEffectivePrincipal(oldPrincipal);
          try {
            queue.addEntry(
                oldPrincipal,
                "removeWTPrincipalAdHocs",
                CLASSNAME,
                new Class[] {ObjectIdentifier.class},
                new Object[] {PersistenceHelper.getObjectIdentifier((ContainerTeamManaged)obj)},
                new Timestamp(System.currentTimeMillis()));
          }
          finally {
            SessionContext.setEffectivePrincipal(setPrincipal);
          }
        }
      }
    }, DeleteManagerEvent.generateEventKey("POST_MAKE_UNRESTORABLE"));

    // Update the container team name when the container identity changes
    manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
      public void notifyVetoableEvent(Object eventIn) throws WTException {
        IdentityServiceEvent idEvent = (IdentityServiceEvent) eventIn;
        Object obj = idEvent.getEventTarget();
        // Only container identity changes rename the team. Other targets are ignored.
        if (obj instanceof WTContainer) {
          WTContainer container = (WTContainer) obj;
          updateContainerTeamName(container);
        }
      }
    }, IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY"));
  }

  public void registerEvents() 
  {
    ManagerService m = getManagerService();
    // These keys bind each event type to its class. REMOVE_MEMBER and ADD_MEMBER use the
    // multi-object event class, while the others use the single-object class, so dispatchers must
    // build the matching class.
    m
        .addEventBranch(
            ContainerTeamServiceEvent.generateEventKey("REPLACE_MEMBER"),
            ContainerTeamServiceEvent.class.getName(), "REPLACE_MEMBER");
    m.addEventBranch(ContainerTeamServiceEvent
        .generateEventKey("STATE_CHANGE"),
        ContainerTeamServiceEvent.class.getName(), "STATE_CHANGE");
    m.addEventBranch(ContainerTeamServiceMultiObjectEvent
        .generateEventKey("REMOVE_MEMBER"),
        ContainerTeamServiceMultiObjectEvent.class.getName(),
        "REMOVE_MEMBER");
    m.addEventBranch(ContainerTeamServiceMultiObjectEvent
        .generateEventKey("ADD_MEMBER"),
        ContainerTeamServiceMultiObjectEvent.class.getName(),
        "ADD_MEMBER");
    m.addEventBranch(ContainerTeamServiceEvent
        .generateEventKey("CREATE_CONTEXT_TEAM_GROUP"),
        ContainerTeamServiceEvent.class.getName(),
        "CREATE_CONTEXT_TEAM_GROUP");
    m.addEventBranch(ContainerTeamServiceEvent
        .generateEventKey("DELETE_CONTEXT_TEAM_GROUP"),
        ContainerTeamServiceEvent.class.getName(),
        "DELETE_CONTEXT_TEAM_GROUP");
  }

  protected void dispatchVetoableEvent(String type, WTObject obj, WTUser removedUser, WTUser user,
      ContainerTeamManagedState state, boolean termination) throws WTException,
      WTPropertyVetoException {
    ContainerTeamServiceEvent event = new ContainerTeamServiceEvent(this, type, obj, termination);
    event.setRemovedUser(removedUser);
    event.setUser(user);
    event.setPreviousState(state);
    // Dispatch goes through the static service field rather than this instance, so that field must
    // be set before any event is sent.
    service.getManagerService().dispatchVetoableEvent(event, event.getEventKey());
  }

  protected void dispatchVetoableEvent(ContainerTeamManaged team, String type, WTUser removedUser,
      WTUser user, ContainerTeamManagedState state, boolean termination) throws WTException,
      WTPropertyVetoException {

    // Only projects, products and libraries are accepted. Any other type throws
    // IllegalArgumentException, and a null team fails on the getName call in that message.
    if (team instanceof Project2) {
      dispatchVetoableEvent(type, (Project2) team, removedUser, user, state, termination);
    } else if (team instanceof PDMLinkProduct) {
      dispatchVetoableEvent(type, (PDMLinkProduct) team, removedUser, user, state, termination);
    } else if (team instanceof WTLibrary) {
      dispatchVetoableEvent(type, (WTLibrary) team, removedUser, user, state, termination);
    } else {
      throw new IllegalArgumentException(team.getName()
          + " is not recognized as a Project, Product, or Library.");
    }
  }

  protected void dispatchVetoableMultiObjectEvent(String type, WTObject obj, WTList removedUsers,
      WTList users, ContainerTeamManagedState state, boolean termination) throws WTException,
      WTPropertyVetoException {
    // The single object is wrapped in a one-element list, because the multi-object event takes a
    // list.
    WTList objs = new WTArrayList();
    objs.add(obj);
    ContainerTeamServiceMultiObjectEvent event =
        new ContainerTeamServiceMultiObjectEvent(this, type, objs, termination);
    event.setRemovedUsers(removedUsers);
    event.setUsers(users);
    event.setPreviousState(state);
    service.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
  }

  protected void dispatchVetoableMultiObjectEvent(List members, String eventType,
      ContainerTeam team, WTGroup contextGroup) throws WTException, WTPropertyVetoException {
    // An empty member list dispatches no event at all.
    if (members.size() == 0) {
      return; // nothing to dispatch
    }
    // Every member maps to the same team. Duplicate members collapse into one key, so members [u1,
    // u2, u1] give a two-entry map.
    WTKeyedMap linkedMap = new WTKeyedHashMap(members.size());
    for (int i = 0; i < members.size(); i++) {
      linkedMap.put(members.get(i), team);
    }
    ContainerTeamServiceEvent event = new ContainerTeamServiceEvent(eventType, linkedMap);
    // User, removed user and previous state are cleared explicitly. Listeners get the
    // member-to-team map and the context group instead.
    event.setRemovedUser(null);
    event.setUser(null);
    event.setPreviousState(null);
    event.setContextGroup(contextGroup);
    service.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
  }

  /**
   * Returns true only for a contained object whose container is team-managed and lets users
   * configure access. Any other input, including a container passed directly, yields false.
   */
  private boolean isContainerAdHocApplicable(Object container) throws WTException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Enter isContainerAdHocApplicable " + container.toString());
    }

    if (container instanceof WTContained) {
      // The argument is replaced by its container, so the remaining checks apply to the container,
      // not the object.
      container = WTContainerServerHelper.getContainer((WTContained) container, true);
      if (container instanceof ContainerTeamManaged) {
        ContainerTeamManaged containerTeam = (ContainerTeamManaged) container;
        if (containerTeam.isAllowUserToConfigureAccess() == true
        ) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exit isContainerAdHocApplicable - true ");
          }
          return true;
        }
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Exit isContainerAdHocApplicable - false ");
    }
    return false;
  } // isContainerAdHocApplicable

} // StandardContainerTeamService
