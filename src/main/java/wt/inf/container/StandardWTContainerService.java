/*
 * Implements the server-side container service. At startup it loads the one exchange container and
 * builds its event handlers. It creates containers and moves their domains between public and
 * private inside transactions, and answers questions about ancestry, organization containers,
 * administrators, public domains and directory search scope. It also keeps profile groups in two
 * role groups per container, and caches each user's enabled and disabled profile groups in a
 * shared cache that the enable, disable and delete methods invalidate. Filter links mark objects
 * as filtered per container; the nearest container up the ancestor chain decides. Many reads
 * switch off access enforcement and restore the earlier setting in a finally block, and each write
 * runs in a Transaction that is rolled back unless commit is reached.
 */
package wt.inf.container;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministeredHelper;
import wt.admin.cache.AdminDomainCache;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.identity.IdentityFactory;
import wt.inf.library.WTLibrary;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamReference;
import wt.inf.team.teamResource;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.org.DirectoryContextProvider;
import wt.org.DirectoryInfrastructureNode;
import wt.org.DirectorySubtree;
import wt.org.MembershipLink;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.CompositeAccessController;
import wt.pds.InflateSpec;
import wt.pds.RawOidHolderArray;
import wt.pds.StandardACProcessor;
import wt.pds.StatementSpec;
import wt.pds.SurrogateAccessController;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.project.Role;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.CompositeQuerySpec;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NullTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.queue.ScheduleQueue;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalMap;
import wt.team.TeamHelper;
import wt.team.WTRoleHolder2;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.InstalledProperties;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Manager registered with the service framework. State shared across calls is the exchange field,
 * the event handlers built in performStartupProcess, and the static profile groups cache that all
 * instances in the server use.
 */
public final class StandardWTContainerService extends StandardManager implements WTContainerService, WTContainerServiceSvr {
   private static final String RESOURCE = "wt.inf.container.containerResource";
   private static final String ACCESS_RESOURCE = "wt.access.accessResource";
   private static final String CLASSNAME = StandardWTContainerService.class.getName();
   /**
    * DEBUG gates trace and report logging. LOG is created only when DEBUG is true, so each LOG
    * call in this class checks DEBUG first to avoid dereferencing a null writer.
    */
   private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
   /**
    * Assigned in the static initializer from the wt.inf.container.debugFilterableFiltering
    * property, false when absent. When true, the filter methods print their progress to standard
    * output instead of the debug log.
    */
   private static final boolean DEBUG_FILTERABLE_FILTERING;
   private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;
   /**
    * Assigned in the static initializer to the attribute path of a domain reference key id, for
    * use in queries that match on a domain id.
    */
   protected static final String DOMAIN_ID;
   /**
    * Loaded once by performStartupProcess and null when no exchange exists yet. createExchange and
    * setClassic replace it with the refreshed or saved copy. getExchangeContainer,
    * getAdministratorsReadOnly and getPublicContextProvider read it directly.
    */
   protected ExchangeContainer exchange;
   /**
    * These handlers are created in performStartupProcess, each given this service. getDeleteQueue
    * and getNamespace delegate to two of them, so those calls need startup to have completed.
    */
   private DeleteManagerEventHandler deleteManagerEventHandler;
   private IdentityServiceEventHandler identityServiceEventHandler;
   private PersistenceManagerEventHandler persistenceManagerEventHandler;
   private FolderServiceEventHandler folderServiceEventHandler;
   private OrganizationServiceEventHandler organizationServiceEventHandler;
   /**
    * A plain Object used as the map key in the method context, so no other caller's key can equal
    * it. isAdministrator stores its per-call result map under it.
    */
   protected static final Object IS_ADMINISTRATOR_CONTEXT_KEY;
   /**
    * Single-element permission vectors. save(CreatorsMap) passes CREATE_PERMISSION, and
    * TemplateTypes.saveRules passes READ_PERMISSION, to the access rule writer.
    */
   private static final Vector<AccessPermission> CREATE_PERMISSION;
   private static final Vector<AccessPermission> READ_PERMISSION;
   private static final String DISPLAY_SEPARATOR = ", ";
   /**
    * Created lazily by createProfileGroupsCache. It maps a user's object identifier to a map of
    * TRUE to that user's enabled profile groups and FALSE to the disabled ones.
    */
   private static ProfileGroupsCache profileGroupsCache;
   /**
    * Read from the wt.inf.container.preX10AppContextDomain property, false when absent. When true,
    * makePrivate and makePublic move the container object itself to the new domain as well as its
    * default domain.
    */
   private static final boolean PRE_X10_APP_CONTEXT_DOMAIN;

   @Deprecated
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   /**
    * Registers four event branches so listeners can subscribe. create(WTContainer,String)
    * dispatches the PRE_CREATE and POST_CREATE keys. The move events are registered with
    * WTContainerMoveEvent as their event class.
    */
   public void registerEvents(ManagerService service) {
      service.addEventBranch(WTContainerServiceEvent.generateEventKey("PRE_CREATE"), WTContainerServiceEvent.class.getName(), "PRE_CREATE");
      service.addEventBranch(WTContainerServiceEvent.generateEventKey("POST_CREATE"), WTContainerServiceEvent.class.getName(), "POST_CREATE");
      service.addEventBranch(WTContainerServiceEvent.generateEventKey("PRE_MOVE"), WTContainerMoveEvent.class.getName(), "PRE_MOVE");
      service.addEventBranch(WTContainerServiceEvent.generateEventKey("POST_MOVE"), WTContainerMoveEvent.class.getName(), "POST_MOVE");
   }

   /**
    * Runs in a fresh session context as administrator and restores the previous context in
    * finally, so the caller's session is left as it was. If the administrator user does not exist
    * yet, the method returns early and loads no exchange and builds no handlers.
    */
   protected synchronized void performStartupProcess() throws ManagerException {
      SessionContext previousContext = SessionContext.newContext();

      try {
         try {
            SessionHelper.manager.setAdministrator();
         } catch (UserNotFoundException e) {
            System.err.println("WTContainer service: failed to set Administrator (ok if installation)");
            return;
         }

         // Exactly one exchange container is expected. Zero results only print a localized warning
         // and leave exchange null. Two or more abort startup with a ManagerException.
         QueryResult result = PersistenceServerHelper.manager.query(new QuerySpec(ExchangeContainer.class));
         switch (result.size()) {
            case 0:
               System.err.print(this.getName());
               System.err.print(": ");
               System.err.println(WTMessage.getLocalizedMessage("wt.inf.container.containerResource", containerResource.CANT_FIND_SYSTEM_CONTAINER, new Object[]{WTIntrospector.getClassInfo(ExchangeContainer.class).getDisplayName()}, WTContext.getContext().getLocale()));
               break;
            case 1:
               this.exchange = (ExchangeContainer)result.nextElement();
               break;
            default:
               throw new ManagerException(this, "wt.inf.container.containerResource", containerResource.MULTIPLE_SYSTEM_CONTAINERS, new Object[]{"Exchange"});
         }

         // The handlers are built only after the exchange is resolved. Touching the two cache
         // singletons here makes them load during startup rather than on the first request.
         this.persistenceManagerEventHandler = new PersistenceManagerEventHandler(this);
         this.deleteManagerEventHandler = new DeleteManagerEventHandler(this);
         this.identityServiceEventHandler = new IdentityServiceEventHandler(this);
         this.folderServiceEventHandler = new FolderServiceEventHandler(this);
         this.organizationServiceEventHandler = new OrganizationServiceEventHandler(this);
         OrganizationCache.getInstance();
         ContainerPathCache.getInstance();
      } catch (WTException e) {
         // ManagerException is a WTException, so it is rethrown unchanged. This keeps the
         // multiple-exchange error from being wrapped a second time.
         if (e instanceof ManagerException) {
            throw (ManagerException)e;
         }

         throw new ManagerException(this, e);
      } finally {
         SessionContext.setContext(previousContext);
      }

   }

   /**
    * Factory used by the manager framework. initialize must run before the service handles calls.
    */
   public static StandardWTContainerService newStandardWTContainerService() throws WTException {
      StandardWTContainerService service = new StandardWTContainerService();
      service.initialize();
      return service;
   }

   /**
    * Only internal groups qualify. The group is a profile group when one of its direct parent
    * groups (parentGroups called with false) is the internal group named PROFILE_GROUPS or
    * DISABLED_PROFILE_GROUPS. The loop stops at the first such parent and returns false when the
    * parents run out.
    */
   public boolean isProfileGroup(WTGroup group) throws WTException {
      if (!group.isInternal()) {
         return false;
      } else {
         Enumeration parents = OrganizationServicesHelper.manager.parentGroups(group, false);

         WTPrincipal parent;
         do {
            if (!parents.hasMoreElements()) {
               return false;
            }

            WTPrincipalReference parentRef = (WTPrincipalReference)parents.nextElement();
            parent = parentRef.getPrincipal();
         } while(!this.isProfileGroup(parent));

         return true;
      }
   }

   /**
    * True only for an internal WTGroup whose name equals one of the two profile container group
    * names exactly. Users and any other principal give false.
    */
   private boolean isProfileGroup(WTPrincipal principal) {
      WTGroup profileGroup;
      if (principal instanceof WTGroup) {
         WTGroup group = (WTGroup)principal;
         String name = group.getName();
         boolean internal = group.isInternal();
         if (internal && (name.equals(WTContainerHelper.PROFILE_GROUPS) || name.equals(WTContainerHelper.DISABLED_PROFILE_GROUPS))) {
            profileGroup = group;
            return profileGroup != null;
         }
      }

      profileGroup = null;
      return profileGroup != null;
   }

   /**
    * Finds the user's organization, then that organization's org container, and uses it as the
    * parent for the three-argument form. A user with no organization, or whose organization has no
    * org container, gets false.
    */
   public boolean canCreate(Class containerClass, WTUser user) throws WTException {
      WTOrganization organization = OrganizationServicesHelper.manager.getOrganization(user);
      if (organization == null) {
         return false;
      } else {
         OrgContainer orgContainer = this.getOrgContainer(organization);
         return orgContainer == null ? false : this.canCreate(containerClass, user, WTContainerRef.newWTContainerRef(orgContainer));
      }
   }

   /**
    * Delegates to the CanCreate strategy that the creator factory returns for containerClass. This
    * method only adds trace logging around that call.
    */
   public boolean canCreate(Class containerClass, WTUser user, WTContainerRef parentRef) throws WTException {
      boolean result;
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "canCreate()", new Object[]{containerClass, user, parentRef});
      }

      boolean canCreate = WTContainerCreatorFactory.getInstance().getCanCreate(containerClass).canCreate(containerClass, user, parentRef);
      result = canCreate;
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "canCreate()", canCreate);
      }

      return result;
   }

   /**
    * Only persistent containers are accepted. The allowed domains depend on where the container
    * sits. Exchange and classic containers may use only the global root domain. A container under
    * an org uses that org's public domains for its own class. A container with no org ancestor
    * uses the root domain when its parent is the exchange, and otherwise its parent's default
    * domain.
    */
   public WTContainer changePublicParentDomain(WTContainer container, AdminDomainRef domainRef) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "changePublicParentDomain", new Object[]{container, domainRef});
      }

      if (!PersistenceHelper.isPersistent(container)) {
         throw new WTContainerException("wt.inf.container.containerResource", containerResource.CHANGE_PUBLIC_PARENT_PERSISTENT_ONLY, new Object[]{container});
      } else {
         PublicDomainSet domainSet;
         if (!WTContainerHelper.isExchangeContainer(container) && !WTContainerHelper.isClassicContainer(container)) {
            OrgContainer orgContainer = this.getOrgContainer(container);
            if (orgContainer == null) {
               WTContainerRef parentRef = container.getContainerReference();
               if (WTContainerHelper.isExchangeRef(parentRef)) {
                  domainSet = new PublicDomainSet(container.getClass(), AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.ROOT_DOMAIN));
               } else {
                  WTContainer parent = parentRef.getReferencedContainerReadOnly();
                  domainSet = new PublicDomainSet(parent.getClass(), AdminDomainRef.newAdminDomainRef(parent.getDefaultDomainReference()));
               }
            } else {
               domainSet = this.getPublicDomains(orgContainer, container.getClass());
            }
         } else {
            domainSet = new PublicDomainSet(container.getClass(), AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.ROOT_DOMAIN));
         }

         // A domainRef outside the computed set is rejected before anything is written.
         if (!domainSet.containsDomain(domainRef)) {
            throw new WTContainerException("wt.inf.container.containerResource", containerResource.BAD_PUBLIC_PARENT, new Object[]{container, domainRef});
         } else {
            Transaction transaction = new Transaction();
            WTContainer savedContainer;

            try {
               transaction.start();
               // The new parent is saved first. The default domain is moved only for a public
               // container; makePrivate puts a private container's default domain under the org's
               // private domain. The move is skipped when the default domain's parent already
               // equals domainRef.
               container.getContainerInfo().setPublicParentDomainRef(domainRef);
               savedContainer = (WTContainer)PersistenceHelper.manager.save(container);
               // Access checks are off only for the domain move and are restored in finally, so a
               // caller allowed to save the container can complete the move.
               boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

               try {
                  if (!container.isPrivateAccess()) {
                     AdministrativeDomain defaultDomain = (AdministrativeDomain)AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference()).getObject();
                     if (!DomainAdministeredHelper.getAdminDomainRef(defaultDomain).equals(domainRef)) {
                        AdministrativeDomainHelper.manager.changeAdministrativeDomain(defaultDomain, domainRef);
                     }
                  }
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(enforced);
               }

               // Setting transaction to null after commit tells the finally block not to roll
               // back. Any exception before this line undoes both the save and the domain move.
               transaction.commit();
               transaction = null;
            } catch (WTPropertyVetoException e) {
               throw new WTContainerException(e, "wt.inf.container.containerResource", containerResource.COULD_NOT_CHANGE_PUBLIC_PARENT, new Object[]{container, domainRef});
            } finally {
               if (transaction != null) {
                  transaction.rollback();
               }

            }

            if (DEBUG && DebugProperties.isTrace(this)) {
               LOG.exit(CLASSNAME, "changePublicParentDomain", savedContainer);
            }

            return savedContainer;
         }
      }
   }

   /**
    * Requires a persistent org container and a caller who administers the exchange, with ancestor
    * lookup on. Otherwise a NOT_AUTHORIZED access event is emitted before NotAuthorizedException
    * is thrown. Passing the current value returns the container unchanged without saving.
    */
   public OrgContainer changeRestrictedDirectorySearchScope(OrgContainer container, boolean restricted) throws WTException {
      if (!PersistenceHelper.isPersistent(container)) {
         throw new WTContainerException(new WTPropertyVetoException("wt.inf.container.containerResource", containerResource.CHANGE_RESTRICTED_SEARCH_SCOPE_PERSISTED_ONLY, new Object[]{IdentityFactory.getDisplayIdentity(container)}, new PropertyChangeEvent(container, "restrictedDirectorySearchScope", new Boolean(container.isRestrictedDirectorySearchScope()), new Boolean(restricted))));
      } else if (!this.isAdministrator(WTContainerHelper.getExchangeRef(), SessionHelper.getPrincipal())) {
         WTMessage message = new WTMessage("wt.inf.container.containerResource", containerResource.ONLY_SITE_ADMIN_CAN_CHANGE_RESTRICTED_SEARCH_SCOPE, new Object[]{IdentityFactory.getDisplayIdentity(container), restricted});
         AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", container, AccessPermission.MODIFY, message);
         throw new NotAuthorizedException((Exception)null, "wt.inf.container.containerResource", containerResource.ONLY_SITE_ADMIN_CAN_CHANGE_RESTRICTED_SEARCH_SCOPE, new Object[]{IdentityFactory.getDisplayIdentity(container), restricted});
      } else if (restricted == container.isRestrictedDirectorySearchScope()) {
         return container;
      } else {
         try {
            // The flag is set before the transaction starts. A veto here becomes a
            // WTContainerException and nothing is saved.
            container.setRestrictedDirectorySearchScope(restricted);
         } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
         }

         Transaction transaction = new Transaction();

         OrgContainer savedContainer;
         try {
            transaction.start();
            savedContainer = (OrgContainer)PersistenceHelper.manager.save(container);
            // Organizations with an unrestricted scope are kept as members of the unrestricted
            // organizations group. Restricting removes the organization and unrestricting adds it
            // back. When that group does not exist, only the flag is saved.
            WTGroup unrestrictedGroup = DirectoryHelperSvr.getUnrestrictedOrganizationsGroup();
            if (unrestrictedGroup != null) {
               if (restricted) {
                  DirectoryHelperSvr.removeMember(unrestrictedGroup, WTContainerServerHelper.getOrganizationReadOnly(container));
               } else {
                  DirectoryHelperSvr.addMember(unrestrictedGroup, WTContainerServerHelper.getOrganizationReadOnly(container));
               }
            }

            transaction.commit();
            transaction = null;
         } finally {
            if (transaction != null) {
               transaction.rollback();
            }

         }

         return savedContainer;
      }
   }

   /**
    * Moves the group from its container's disabled-profile role group to the profile role group.
    * Each role comes from the container's dynamic enumeration and falls back to Role.toRole when
    * the container has none. If a role has no principal map, that half of the move is skipped.
    */
   public void enableProfileGroup(WTGroup group) throws WTException {
      WTContainer container = group.getContainer();
      Role profileRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.PROFILE_GROUPS);
      if (profileRole == null) {
         profileRole = Role.toRole(WTContainerHelper.PROFILE_GROUPS);
      }

      Role disabledRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.DISABLED_PROFILE_GROUPS);
      if (disabledRole == null) {
         disabledRole = Role.toRole(WTContainerHelper.DISABLED_PROFILE_GROUPS);
      }

      QueryResult result = TeamHelper.service.findRolePrincipalMap(profileRole, null, (WTRoleHolder2)container);
      WTGroup roleGroup;
      if (result.hasMoreElements()) {
         RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
         roleGroup = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         OrganizationServicesHelper.manager.addMember(roleGroup, group);
      }

      result = TeamHelper.service.findRolePrincipalMap(disabledRole, null, (WTRoleHolder2)container);
      if (result.hasMoreElements()) {
         RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
         roleGroup = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         OrganizationServicesHelper.manager.removeMember(roleGroup, group);
      }

      if (DEBUG && DebugProperties.isReport(this)) {
         LOG.report("Profile group " + PersistenceHelper.getObjectIdentifier(group) + " enabled, removing users in group from profile groups cache");
      }

      // Members are listed recursively (true), and each one's cached profile group entry is
      // removed. Their next getProfileGroupsForUser call then rebuilds the entry with this group
      // enabled.
      this.removeUsersFromProfileGroupsCache(OrganizationServicesHelper.manager.members(group, true));
   }

   /**
    * Runs an internal group search limited to the all-participating-members name in the org
    * container's directory context, and returns the first hit or null. A veto while setting the
    * group set is only printed, and the search still runs.
    */
   public WTGroup getAllParticipatingMembersGroup(OrgContainer container) throws WTException {
      DirectoryContextProvider contextProvider = WTContainerHelper.service.getContextProvider(container);
      WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
      PrincipalSpec spec = new PrincipalSpec(containerRef, WTGroup.class);

      try {
         spec.setInternalGroupSet(new String[]{WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME});
      } catch (WTPropertyVetoException e) {
         e.printStackTrace();
      }

      contextProvider.setInternalGroupsSearchCriteria(spec);
      WTPrincipal[] internalGroups = WTContainerHelper.service.getInternalGroups(spec, WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME);
      WTGroup group = null;
      if (internalGroups.length != 0 && internalGroups[0] != null) {
         group = (WTGroup)internalGroups[0];
      }

      return group;
   }

   /**
    * Looks for a filter link for this object in the given container first, then in each ancestor
    * in turn. The first link found decides the result, so a setting in a nearer container
    * overrides one higher up. When no container has a link, the object is reported as not
    * filtered.
    */
   public boolean isFiltered(WTContainedFilterable filterable, WTContainer container) throws WTException {
      if (DEBUG_FILTERABLE_FILTERING) {
         System.out.println("<-- Entering isFiltered  filterableInstance: " + filterable.getIdentity() + "  container: " + container.getName());
      }

      boolean filtered = false;
      ContainerFilterLink link = null;
      ContainerIterator ancestors = WTContainerHelper.getAncestors(container.getContainerReference());

      // Walk up the container hierarchy until a filter link for this object is found
      for(WTContainer current = container; current != null; current = ancestors.hasNext() ? ancestors.nextContainer() : null) {
         // Filters are keyed by the object's runtime class name and the container id. A container
         // with no filter for this type is skipped and the walk continues upward.
         QueryResult filterResult = this.getContainerFilterForType(filterable.getClass().getName(), current);
         if (filterResult.hasMoreElements()) {
            Object[] filterRow = (Object[])filterResult.nextElement();
            WTContainerFilter filter = (WTContainerFilter)filterRow[0];
            HashSet filterables = new HashSet();
            filterables.add(filterable);
            QueryResult linkResult = this.getContainerFilterLink(filterables, filter);
            if (linkResult.hasMoreElements()) {
               Object[] linkRow = (Object[])linkResult.nextElement();
               link = (ContainerFilterLink)linkRow[0];
               filtered = link.isFiltered();
               break;
            }
         }
      }

      if (DEBUG_FILTERABLE_FILTERING) {
         if (link == null) {
            System.out.println("<--- DID NOT FIND a ContainerFilterLink in isFiltered anywhere in the container hierarchy");
         }

         System.out.println("<-- Returning from isFiltered   filtered: " + filtered);
      }

      return filtered;
   }

   /**
    * Uses the same strategy lookup as canCreate, but calls the strategy's checkCreate, which
    * reports refusal by throwing instead of returning false.
    */
   public void checkCreate(Class containerClass, WTUser user, WTContainerRef parentRef) throws WTException {
      WTContainerCreatorFactory.getInstance().getCanCreate(containerClass).checkCreate(containerClass, user, parentRef);
   }

   /**
    * A null selector lets the creator factory choose its default creator for this container.
    */
   public WTContainer create(WTContainer container) throws WTException {
      return this.create(container, (String)null);
   }

   /**
    * Dispatches PRE_CREATE, runs the creator chosen from container and selector, then dispatches
    * POST_CREATE, all in one transaction. A veto from either event, or a creator failure, rolls
    * back everything done in the transaction. Both events carry the argument container, not the
    * object the creator returns.
    */
   public WTContainer create(WTContainer container, String creatorSelector) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "create(WTContainer,String)", new Object[]{container, creatorSelector});
      }

      Transaction transaction = new Transaction();

      WTContainer created;
      try {
         transaction.start();
         WTContainerServiceEvent preEvent = new WTContainerServiceEvent(container, "PRE_CREATE");
         this.getManagerService().dispatchVetoableEvent(preEvent, preEvent.getEventKey());
         created = WTContainerCreatorFactory.getInstance().getCreator(container, creatorSelector).create(new WTContainerCreateRequest(container));
         WTContainerServiceEvent postEvent = new WTContainerServiceEvent(container, "POST_CREATE");
         this.getManagerService().dispatchVetoableEvent(postEvent, postEvent.getEventKey());
         transaction.commit();
         transaction = null;
      } finally {
         if (transaction != null) {
            transaction.rollback();
         }

      }

      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "create(WTContainer,String)", created);
      }

      return created;
   }

   /**
    * The container class's default mapping may name a sub-domain for searchClass. When that name
    * differs from the default domain's own name, the domain at defaultPath/name is looked up in
    * this container; if none exists, the default domain is used. Example: a mapping to X under a
    * default domain at /Default/Org looks up /Default/Org/X.
    */
   public AdminDomainRef getBasePublicDomain(OrgContainer container, Class searchClass) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "getBasePublicDomain", new Object[]{container, searchClass});
      }

      String domainName = (String)WTContainerHelper.getDefaultPublicDomainMapping(container.getClass()).get(searchClass);
      AdminDomainRef defaultDomainRef = AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference());
      AdminDomainRef baseDomainRef;
      if (domainName != null && !defaultDomainRef.getName().equals(domainName)) {
         String domainPath = AdministrativeDomainHelper.manager.getPathOfDomain(defaultDomainRef) + '/' + domainName;
         AdministrativeDomain domain = AdministrativeDomainHelper.manager.getDomain(domainPath, WTContainerRef.newWTContainerRef(container));
         if (domain == null) {
            baseDomainRef = defaultDomainRef;
            if (DEBUG && DebugProperties.isReport(this)) {
               LOG.report("Could not find solution-specific base domain for container: " + container + " and search class: " + searchClass);
            }
         } else {
            baseDomainRef = AdminDomainRef.newAdminDomainRef(domain);
         }
      } else {
         baseDomainRef = defaultDomainRef;
      }

      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "getBasePublicDomain", baseDomainRef);
      }

      return baseDomainRef;
   }

   public WTContainerRef getByInternetDomain(String internetDomain) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "getByInternetDomain", new Object[]{internetDomain});
      }

      // Served from the organization cache built at startup. A null result is passed through when
      // no org container is registered for the internet domain.
      WTContainerRef containerRef = OrganizationCache.getInstance().getByInternetDomain(internetDomain);
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "getByInternetDomain()", containerRef);
      }

      return containerRef;
   }

   public WTContainerRef getByPath(String path) throws WTException {
      // Served from the container path cache built at startup.
      return ContainerPathCache.getInstance().getByPath(path);
   }

   public WTLibrary getClassicContainer() throws WTException {
      // Throws ClassicContainerNotFoundException when the exchange has no classic container.
      // Otherwise it checks READ access, which throws if denied, before returning the classic
      // library.
      if (this.exchange.getClassic() == null) {
         throw new ClassicContainerNotFoundException();
      } else {
         AccessControlHelper.manager.checkAccess(this.exchange.getClassic(), AccessPermission.READ);
         return (WTLibrary)this.exchange.getClassic();
      }
   }

   public WTContainerRef getClassicRef() throws WTException {
      return WTContainerRef.newWTContainerRef(this.getClassicContainer());
   }

   /**
    * The access processor depends on the spec's delete state. States 16 and 32 use only the
    * standard access controller. Any other state also applies the mark-for-delete controller, and
    * adds the organization restriction controller when its switch is on.
    */
   public QueryResult getContainers(ContainerSpec spec) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "getContainers", new Object[]{spec});
      }

      StandardACProcessor processor;
      switch (spec.getDeleteState()) {
         case 16:
         case 32:
            processor = new StandardACProcessor(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);
            break;
         default:
            CompositeAccessController controller = new CompositeAccessController();
            controller.addComponent(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);
            controller.addComponent(MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER);
            if (RestrictToOrgAccessController.WOD_LOCAL_SEARCH_RESTRICT) {
               controller.addComponent(new RestrictToOrgAccessController());
            }

            processor = new StandardACProcessor(controller);
      }

      StatementSpec statement = WTContainerHelper.getStatementForContainersIn(spec);
      QueryResult result = null;
      boolean teamManaged = false;
      // A single team-managed result class is enough to turn on the guest membership handling
      // below.
      Iterator resultClasses = spec.getResultClasses().iterator();

      while(resultClasses.hasNext()) {
         Class resultClass = (Class)resultClasses.next();
         if (ContainerTeamManaged.class.isAssignableFrom(resultClass)) {
            teamManaged = true;
         }
      }

      boolean guestOnly = false;
      // Membership state 64 queries only the guest membership statement for team-managed results.
      // It returns an empty result when no guest statement can be built, and uses the regular
      // statement for other result classes.
      if (spec.getMembershipState() == 64) {
         guestOnly = true;
      }

      StatementSpec guestMemberSpec;
      if (guestOnly) {
         if (teamManaged) {
            guestMemberSpec = this.getGuestMemberSpec(spec);
            if (guestMemberSpec == null) {
               return new QueryResult(new ObjectVector(new Vector()));
            }

            guestMemberSpec.setAdvancedQueryEnabled(true);
            result = PersistenceServerHelper.manager.query(guestMemberSpec, processor);
         } else {
            result = PersistenceServerHelper.manager.query(statement, processor);
         }
      } else if (spec.getMembershipState() == 320) {
         // Membership state 320 with team-managed results combines the regular statement with the
         // guest statement in one composite query. If the regular statement is already composite,
         // its components are copied in. Without a guest statement, only the regular statement
         // runs.
         if (teamManaged) {
            CompositeQuerySpec compositeSpec = new CompositeQuerySpec();
            guestMemberSpec = this.getGuestMemberSpec(spec);
            if (guestMemberSpec != null) {
               if (statement instanceof CompositeQuerySpec) {
                  Iterator components = ((CompositeQuerySpec)statement).getComponents().iterator();

                  while(components.hasNext()) {
                     QuerySpec component = (QuerySpec)components.next();
                     compositeSpec.addComponent(component);
                  }
               } else {
                  compositeSpec.addComponent(statement);
               }

               compositeSpec.addComponent(guestMemberSpec);
               compositeSpec.setAdvancedQueryEnabled(true);
               result = PersistenceServerHelper.manager.query(compositeSpec, processor);
            } else {
               result = PersistenceServerHelper.manager.query(statement, processor);
            }
         } else {
            result = PersistenceServerHelper.manager.query(statement, processor);
         }
      } else {
         result = PersistenceServerHelper.manager.query(statement, processor);
      }

      // Select state 1 returns rows as queried. State 4 turns each two-column row into a container
      // reference and drops duplicates through a HashSet. Any other state unwraps the first column
      // when rows come back as arrays, again dropping duplicates. Both conversions lose the
      // query's order.
      switch (spec.getSelectState()) {
         case 1:
            break;
         case 4:
            Object[][] rows = new Object[result.size()][2];
            Vector rowVector = result.getObjectVectorIfc().getVector();
            rows = (Object[][])rowVector.toArray(rows);
            Set containerRefs = new HashSet(rows.length);

            for(int i = 0; i < rows.length; ++i) {
               containerRefs.add(WTContainerHelper.getContainerRef(rows[i]));
            }

            result = new QueryResult(new ObjectVector(new Vector(containerRefs)));
            break;
         default:
            Vector vector = result.getObjectVectorIfc().getVector();
            if (vector != null && vector.size() != 0 && !(vector.get(0) instanceof Persistable)) {
               Object[][] objectRows = new Object[vector.size()][1];
               objectRows = (Object[][])vector.toArray(objectRows);
               Set containers = new HashSet(objectRows.length);

               for(int i = 0; i < objectRows.length; ++i) {
                  containers.add((Persistable)objectRows[i][0]);
               }

               result = new QueryResult(new ObjectVector(new Vector(containers)));
            }
      }

      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "getContainers", "wt.fc.QueryResult [size=\"" + result.size() + "\"]");
      }

      return result;
   }

   public DirectoryContextProvider getContextProvider(WTContainer container) throws WTException {
      // Wraps the container's directory subtree, built by getSubtree, in a context provider.
      return OrganizationServicesHelper.manager.newDirectoryContextProvider(this.getSubtree(container));
   }

   public DirectoryContextProvider getContextProvider(WTContainerRef containerRef) throws WTException {
      return this.getContextProvider(WTContainerRef.newWTContainerRef(containerRef).getReferencedContainer());
   }

   /**
    * A container not yet saved gets the default creators map. A saved one gets a map built from
    * its stored CreatorsLink rows, keyed by each link's container class, so a later link for the
    * same class replaces an earlier one.
    */
   public CreatorsMap getCreatorsMap(OrgContainer container) throws WTException {
      if (!PersistenceHelper.isPersistent(container)) {
         return WTContainerHelper.getDefaultCreatorsMap(container);
      } else {
         QuerySpec spec = new QuerySpec(CreatorsLink.class);
         spec.appendWhere(new SearchCondition(CreatorsLink.class, "roleBObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(container).getId()), WTContainerHelper.ZERO);
         QueryResult result = PersistenceHelper.manager.find(spec);
         CreatorsMap creatorsMap = new CreatorsMap(WTContainerRef.newWTContainerRef(container));

         while(result.hasMoreElements()) {
            CreatorsLink link = (CreatorsLink)result.nextElement();
            creatorsMap.put(link.getContainerClass(), link);
         }

         return creatorsMap;
      }
   }

   public ExchangeContainer getExchangeContainer() throws WTException {
      // Returns the instance cached at startup or by createExchange, without refreshing it, and
      // null when none was found.
      return this.exchange;
   }

   public WTContainerRef getExchangeRef() throws WTException {
      // Returns null rather than failing when startup found no exchange.
      return this.exchange == null ? null : WTContainerRef.newWTContainerRef(this.exchange);
   }

   /**
    * An org container or the exchange is passed to the cache as is. Any other container is first
    * resolved to its nearest org container, which may be null.
    */
   public String getInternetDomain(WTContainerRef containerRef) throws WTException {
      WTContainerRef orgRef;
      if (OrgContainer.class.isAssignableFrom(containerRef.getReferencedClass())) {
         orgRef = containerRef;
      } else if (WTContainerHelper.isExchangeRef(containerRef)) {
         orgRef = containerRef;
      } else {
         WTContainer container = WTContainerRef.newWTContainerRef(containerRef).getReferencedContainer();
         orgRef = this.getOrgContainerRef(container);
      }

      return OrganizationCache.getInstance().getInternetDomain(orgRef);
   }

   public String getInternetDomain(WTContainer container) throws WTException {
      return this.getInternetDomain(WTContainerRef.newWTContainerRef(container));
   }

   public WTContainer getNamespace(WTContained contained) throws WTException {
      // Uses the object's own container as the namespace search start; the two-argument form takes
      // the container from the caller instead.
      return this.getNamespace(contained.getClass(), contained.getContainer());
   }

   public WTContainer getNamespace(WTContained contained, WTContainer container) throws WTException {
      return this.getNamespace(contained.getClass(), container);
   }

   public WTContainer getNamespace(Class containedClass, WTContainer container) throws WTException {
      // Delegates to the identity event handler, so this works only after startup created it.
      return this.identityServiceEventHandler.getNamespace(containedClass, container);
   }

   public OrgContainer getOrgContainer(WTContained contained) throws WTException {
      WTContainerRef orgRef = this.getOrgContainerRef(contained);
      // Null when no org container is found among the object's containers.
      return orgRef == null ? null : (OrgContainer)orgRef.getReferencedContainer();
   }

   public OrgContainer getOrgContainer(WTOrganization organization) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "getOrgContainer(WTOrganization)", new Object[]{organization});
      }

      WTContainerRef orgRef = this.getOrgContainerRef(organization);
      OrgContainer orgContainer = orgRef == null ? null : (OrgContainer)orgRef.getReferencedContainer();
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "getOrgContainer(WTOrganization)", orgContainer);
      }

      return orgContainer;
   }

   /**
    * Walks the ancestors iterator for the object's container and returns the first entry whose
    * referenced class is an org container, so the nearest org wins. Returns null when there is
    * none.
    */
   public WTContainerRef getOrgContainerRef(WTContained contained) throws WTException {
      WTContainerRef orgRef = null;
      ContainerIterator ancestors = WTContainerHelper.getAncestors(contained.getContainerReference());

      while(ancestors.hasNext()) {
         WTContainerRef ancestorRef = ancestors.nextContainerRef();
         if (OrgContainer.class.isAssignableFrom(ancestorRef.getReferencedClass())) {
            orgRef = ancestorRef;
            break;
         }
      }

      return orgRef;
   }

   /**
    * A null or transient organization returns null without consulting the cache.
    */
   public WTContainerRef getOrgContainerRef(WTOrganization organization) throws WTException {
      WTContainerRef orgRef;
      if (organization != null && PersistenceHelper.isPersistent(organization)) {
         orgRef = OrganizationCache.getInstance().getOrgContainer(organization);
      } else {
         orgRef = null;
      }

      return orgRef;
   }

   /**
    * The organization and its container are found with access checks off, so the lookup works even
    * if the caller cannot read the organization. The container is then returned only if the caller
    * has READ on it, and null otherwise.
    */
   public OrgContainer getOrgContainer(WTUser user) throws WTException {
      OrgContainer orgContainer = null;
      boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

      try {
         WTOrganization organization = OrganizationServicesHelper.manager.getOrganization(user);
         if (organization != null) {
            orgContainer = this.getOrgContainer(organization);
         }
      } finally {
         SessionServerHelper.manager.setAccessEnforced(enforced);
      }

      if (orgContainer != null && !AccessControlHelper.manager.hasAccess(orgContainer, AccessPermission.READ)) {
         orgContainer = null;
      }

      return orgContainer;
   }

   /**
    * The search is restricted when the container's org restricts directory search or the spec asks
    * for it. The spec can add a restriction but cannot lift the org's.
    */
   public PrincipalQueryResult getPrincipals(PrincipalSpec spec) throws WTException {
      WTContainer container = spec.getContainer();
      boolean restricted = this.isRestrictedDirectorySearchScope(container);
      if (!restricted) {
         restricted = spec.isRestrictedDirectorySearchScope();
      }

      DirectoryContextProvider contextProvider = this.getPublicContextProvider(container, spec.getPrincipalClass(), restricted);
      contextProvider.setUserDefinedPrincipalsSearchCriteria(spec);
      return DirectoryHelperSvr.queryPrincipals(spec, spec.getSearchCriteria(), spec.getSizeLimit(), new DirectoryContextProvider[]{contextProvider});
   }

   public DirectoryContextProvider getPublicContextProvider(WTContainer container, Class principalClass) throws WTException {
      // Uses only the org's restriction setting, with no spec override.
      return this.getPublicContextProvider(container, principalClass, this.isRestrictedDirectorySearchScope(container));
   }

   /**
    * The classic container uses the delegate registered under "classic", and any other container
    * uses the default delegate. The whole lookup runs with access checks off.
    */
   public DirectoryContextProvider[] getPublicContextProviders(PrincipalSpec spec) throws WTException {
      String delegateSelector;
      if (WTContainerHelper.isClassicRef(spec.getContainerReference())) {
         delegateSelector = "classic";
      } else {
         delegateSelector = null;
      }

      boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

      DirectoryContextProvider[] providers;
      try {
         providers = ContextProviderDelegateFactory.getInstance().get(spec.getContainerReference(), delegateSelector).getPublicContextProviders(spec);
         WTContainer container = spec.getContainer();
         // Group searches outside the exchange get the org container's own provider appended when
         // the container is not team managed or the spec asks for lookup, so org-level groups are
         // found too. Nothing is appended when the container's organization has no org container.
         if (!(container instanceof ContainerTeamManaged) || spec.isPerformLookup()) {
            if (!(container instanceof ExchangeContainer) && spec.getPrincipalClass() == WTGroup.class) {
               WTOrganization organization = spec.getContainer().getOrganization();
               DirectoryContextProvider orgProvider = null;
               OrgContainer orgContainer;
               if (organization != null && (orgContainer = this.getOrgContainer(organization)) != null) {
                  orgProvider = this.getContextProvider(orgContainer);
                  ArrayList providerList = new ArrayList(providers.length + 1);
                  providerList.addAll(Arrays.asList(providers));
                  providerList.add(orgProvider);
                  providers = (DirectoryContextProvider[])providerList.toArray(new DirectoryContextProvider[providerList.size()]);
               }
            }

            return providers;
         }
      } finally {
         SessionServerHelper.manager.setAccessEnforced(enforced);
      }

      return providers;
   }

   /**
    * relativePath is joined directly onto the base domain path. For example, /A/B with /C gives
    * /A/B/C, while C alone would give /A/BC. A failed lookup is rethrown as a WTContainerException
    * that names the relative path.
    */
   public AdminDomainRef getPublicDomainRef(OrgContainer container, Class searchClass, String relativePath) throws WTException {
      AdminDomainRef baseDomainRef = AdminDomainRef.newAdminDomainRef(this.getBasePublicDomain(container, searchClass));
      String domainPath = AdministrativeDomainHelper.manager.getDomainPath(baseDomainRef) + relativePath;

      try {
         return AdminDomainRef.newAdminDomainRef(AdministrativeDomainHelper.manager.getDomain(domainPath, WTContainerRef.newWTContainerRef(container)));
      } catch (WTException e) {
         throw new WTContainerException(e, "Could not find public domain: " + relativePath);
      }
   }

   public PublicDomainSet getPublicDomains(OrgContainer container, Class searchClass) throws WTException {
      // Same as the three-argument form with access filtering off.
      return this.getPublicDomains(container, searchClass, false);
   }

   /**
    * Starts with the base public domain for searchClass, then adds each cached descendant domain
    * owned by the same container. Descendants owned by a child container are left out, so the set
    * stops at container boundaries. With checkAccess, descendants the caller cannot read are also
    * left out.
    */
   public PublicDomainSet getPublicDomains(OrgContainer container, Class searchClass, boolean checkAccess) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "getPublicDomains", new Object[]{container, searchClass, Boolean.valueOf(checkAccess)});
      }

      AdminDomainRef baseDomainRef = this.getBasePublicDomain(container, searchClass);
      PublicDomainSet domainSet = new PublicDomainSet(searchClass, baseDomainRef);
      AdminDomainCache domainCache = null;

      try {
         domainCache = AdminDomainCache.getAdminDomainCache();
      } catch (Exception e) {
         throw new WTContainerException(e);
      }

      WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
      Iterator descendents = domainCache.getDescendentDomains((ObjectIdentifier)baseDomainRef.getKey()).iterator();

      // The inner loop skips domains of other containers and the outer loop skips unreadable ones
      // before a domain is added. The method returns from inside once the iterator is exhausted.
      while(true) {
         AdministrativeDomain domain;
         do {
            do {
               if (!descendents.hasNext()) {
                  if (DEBUG && DebugProperties.isTrace(this)) {
                     LOG.exit(CLASSNAME, "getPublicDomains", domainSet);
                  }

                  return domainSet;
               }

               domain = domainCache.getDomain((ObjectIdentifier)descendents.next());
            } while(!containerRef.equals(domain.getContainerReference()));
         } while(checkAccess && !AccessControlHelper.manager.hasAccess(domain, AccessPermission.READ));

         domainSet.add(AdminDomainRef.newAdminDomainRef(PersistenceHelper.getObjectIdentifier(domain)));
      }
   }

   /**
    * Builds the directory subtree recursively from the exchange down. The exchange maps to the
    * whole directory root. Any other container adds its nodes under its parent's subtree: an org
    * container adds one node named after its organization, and other containers add a class-name
    * node and then a per-container directory node. Example: a project under an org under the
    * exchange gives the root, then the organization node, then the class node, then the project's
    * directory node.
    */
   public DirectorySubtree getSubtree(WTContainer container) throws WTException {
      DirectorySubtree subtree;
      if (WTContainerHelper.isExchangeContainer(container)) {
         DirectoryContextProvider rootProvider = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[])null, (String[])null);
         subtree = new DirectorySubtree(rootProvider);
      } else {
         // Access checks are off while parents are read, so a caller who can read this container
         // but not its ancestors still gets the complete subtree.
         boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

         try {
            WTContainer parent = WTContainerHelper.getContainerRef(container).getReferencedContainer();
            DirectoryContextProvider parentProvider = OrganizationServicesHelper.manager.newDirectoryContextProvider(this.getSubtree(parent));
            subtree = new DirectorySubtree(parentProvider);
            if (container instanceof OrgContainer) {
               subtree.addNode(container.getOrganizationName(), WTOrganization.class);
            } else {
               subtree.addNode(container.getClass().getName(), DirectoryInfrastructureNode.class);
               subtree.addNode(DeleteManagerEventHandler.getDirectoryName(container), DirectoryInfrastructureNode.class);
            }
         } finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
         }
      }

      return subtree;
   }

   public boolean isAdministrator(WTContainerRef containerRef, WTPrincipal principal) throws WTException {
      // Lookup is on, so membership in the administrators group of any container the ancestors
      // iterator returns counts.
      return this.isAdministrator(containerRef, principal, true);
   }

   /**
    * A null principal means the session principal. Results are kept in a map stored in the current
    * method context, so repeated checks during one server call do the group lookups once. The map
    * lasts only as long as that context.
    */
   public boolean isAdministrator(WTContainerRef containerRef, WTPrincipal principal, boolean lookup) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "isAdministrator(WTContainerRef,WTPrincipal,boolean)", new Object[]{containerRef, principal, new Boolean(lookup)});
      }

      if (principal == null) {
         principal = SessionHelper.getPrincipal();
      }

      // Results are cached per method context
      MethodContext context = MethodContext.getContext();
      Map cache = (Map)context.get(IS_ADMINISTRATOR_CONTEXT_KEY);
      // The key object also serves as the cached value. On a miss its isAdministrator slot is
      // filled and the key is stored as both key and value; on a hit the stored key's slot is
      // read.
      IsAdministratorKey key = new IsAdministratorKey(containerRef, principal, lookup);
      if (cache == null) {
         cache = new HashMap();
         context.put(IS_ADMINISTRATOR_CONTEXT_KEY, cache);
      } else {
         IsAdministratorKey cachedKey = (IsAdministratorKey)cache.get(key);
         if (cachedKey != null) {
            boolean cachedResult = cachedKey.isAdministrator;
            if (DEBUG && DebugProperties.isTrace(this)) {
               LOG.exit(CLASSNAME, "isAdministrator(WTContainerRef,WTPrincipal,boolean)[cached]", cachedResult);
            }

            return cachedResult;
         }
      }

      boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
      boolean isAdministrator = false;

      try {
         // With lookup, the administrators group of each container from the ancestors iterator is
         // checked, stopping at the first membership. Without it, only containerRef's own
         // administrators group counts. Both paths run with access enforcement off.
         if (lookup) {
            ContainerIterator ancestors = WTContainerHelper.getAncestors(containerRef);

            do {
               WTContainerRef ancestorRef = ancestors.nextContainerRef();
               WTGroup administrators = this.getAdministratorsReadOnly(ancestorRef);
               if (OrganizationServicesHelper.manager.isMember(administrators, principal)) {
                  isAdministrator = true;
                  break;
               }
            } while(ancestors.hasNext());
         } else {
            WTGroup administrators = this.getAdministratorsReadOnly(containerRef);
            isAdministrator = OrganizationServicesHelper.manager.isMember(administrators, principal);
         }
      } finally {
         SessionServerHelper.manager.setAccessEnforced(enforced);
      }

      key.isAdministrator = isAdministrator;
      cache.put(key, key);

      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "isAdministrator(WTContainerRef,WTPrincipal,boolean)", isAdministrator);
      }

      return isAdministrator;
   }

   /**
    * Uses containerRef itself when it is an org container, and otherwise its nearest org
    * container, found with access checks off. It then asks isAdministrator with lookup on. Returns
    * false when there is no org container.
    */
   public boolean isOrgAdministrator(WTContainerRef containerRef, WTPrincipal principal) throws WTException {
      WTContainerRef orgRef = null;
      if (OrgContainer.class.isAssignableFrom(containerRef.getReferencedClass())) {
         orgRef = containerRef;
      } else {
         boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

         try {
            orgRef = this.getOrgContainerRef(containerRef.getReferencedContainerReadOnly());
         } finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
         }
      }

      boolean isOrgAdministrator = false;
      if (orgRef != null) {
         isOrgAdministrator = this.isAdministrator(orgRef, principal, true);
      }

      return isOrgAdministrator;
   }

   /**
    * Everything descends from the exchange. Otherwise the walk starts at descendentRef and follows
    * parent references up to the exchange, returning true when ancestorRef is met, so a container
    * counts as descended from itself. Example: for ancestor B and chain C, B, exchange, C differs,
    * B matches, and the result is true.
    */
   public boolean isDescendedFrom(WTContainerRef ancestorRef, WTContainerRef descendentRef) throws WTException {
      if (WTContainerHelper.isExchangeRef(ancestorRef)) {
         return true;
      } else {
         boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

         try {
            for(WTContainerRef currentRef = WTContainerRef.newWTContainerRef(descendentRef); !WTContainerHelper.isExchangeRef(currentRef); currentRef = WTContainerHelper.getContainerRef(currentRef.getReferencedContainerReadOnly())) {
               if (currentRef.equals(ancestorRef)) {
                  return true;
               }
            }

            return false;
         } finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
         }
      }
   }

   /**
    * A domain is a container's root domain when its parent domain belongs to a different
    * container. The domain is read through getObject, and its parent through a read-only
    * reference.
    */
   public boolean isRootDomain(AdminDomainRef domainRef) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "isRootDomain", new Object[]{domainRef});
      }

      AdministrativeDomain domain = (AdministrativeDomain)domainRef.getObject();
      AdministrativeDomain parentDomain = (AdministrativeDomain)AdminDomainRef.newAdminDomainRef(DomainAdministeredHelper.getAdminDomainRef(domain)).getReadOnlyObject();
      boolean isRoot = !domain.getContainerReference().equals(parentDomain.getContainerReference());
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "isRootDomain", isRoot);
      }

      return isRoot;
   }

   public QueryResult lookup(LookupSpec spec) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "lookup", new Object[]{spec});
      }

      // Delegates to LookupSpecHelper. The trace exit logs only the result size, not the rows.
      QueryResult result = LookupSpecHelper.lookup(spec);
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "lookup", "wt.fc.QueryResult [size=\"" + result.size() + "\"]");
      }

      return result;
   }

   /**
    * Accepts only persistent containers. An already-private container is returned unchanged. Only
    * containers under an org can be made private, because the private domain comes from the org
    * container.
    */
   public WTContainer makePrivate(WTContainer container) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "makePrivate", new Object[]{container});
      }

      if (!PersistenceHelper.isPersistent(container)) {
         throw new WTContainerException("wt.inf.container.containerResource", containerResource.MAKE_PRIVATE_PERSISTENT_ONLY, new Object[]{container});
      } else {
         WTContainer result;
         if (container.isPrivateAccess()) {
            result = container;
         } else {
            OrgContainer orgContainer = this.getOrgContainer(container);
            if (orgContainer == null) {
               throw new WTContainerException("wt.inf.container.containerResource", containerResource.MAKE_PRIVATE_UNSUPPORTED, new Object[]{container});
            }

            AdminDomainRef privateDomainRef = orgContainer.getPrivateDomainReference();
            Transaction transaction = new Transaction();

            try {
               transaction.start();
               // The flag is saved, then the default domain is reparented under the org's private
               // domain with access checks off. All of it runs in one transaction, so a failed
               // move also undoes the flag.
               container.getContainerInfo().setPrivateAccess(true);
               result = (WTContainer)PersistenceHelper.manager.save(container);
               AdministrativeDomain defaultDomain = (AdministrativeDomain)AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference()).getObject();
               boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

               try {
                  if (PRE_X10_APP_CONTEXT_DOMAIN) {
                     AdministrativeDomainHelper.manager.changeAdministrativeDomain(container, privateDomainRef);
                  }

                  AdministrativeDomainHelper.manager.changeAdministrativeDomain(defaultDomain, privateDomainRef);
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(enforced);
               }

               transaction.commit();
               transaction = null;
            } catch (WTPropertyVetoException e) {
               throw new WTContainerException(e, "wt.inf.container.containerResource", containerResource.COULD_NOT_MAKE_PRIVATE, new Object[]{container});
            } finally {
               if (transaction != null) {
                  transaction.rollback();
               }

            }
         }

         if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "makePrivate", result);
         }

         return result;
      }
   }

   /**
    * The reverse of makePrivate: clears the flag and moves the default domain back under the
    * container's public parent domain in one transaction. An already-public container is returned
    * unchanged, and no org container is needed.
    */
   public WTContainer makePublic(WTContainer container) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "makePublic", new Object[]{container});
      }

      if (!PersistenceHelper.isPersistent(container)) {
         throw new WTContainerException("wt.inf.container.containerResource", containerResource.MAKE_PUBLIC_PERSISTENT_ONLY, new Object[]{container});
      } else {
         WTContainer result;
         if (!container.isPrivateAccess()) {
            result = container;
         } else {
            Transaction transaction = new Transaction();

            try {
               transaction.start();
               container.getContainerInfo().setPrivateAccess(false);
               result = (WTContainer)PersistenceHelper.manager.save(container);
               AdministrativeDomain defaultDomain = (AdministrativeDomain)AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference()).getObject();
               boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

               try {
                  if (PRE_X10_APP_CONTEXT_DOMAIN) {
                     AdministrativeDomainHelper.manager.changeAdministrativeDomain(container, container.getPublicParentDomainReference());
                  }

                  AdministrativeDomainHelper.manager.changeAdministrativeDomain(defaultDomain, container.getPublicParentDomainReference());
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(enforced);
               }

               transaction.commit();
               transaction = null;
            } catch (WTPropertyVetoException e) {
               throw new WTContainerException(e, "wt.inf.container.containerResource", containerResource.COULD_NOT_MAKE_PUBLIC, new Object[]{container});
            } finally {
               if (transaction != null) {
                  transaction.rollback();
               }

            }
         }

         if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "makePublic", result);
         }

         return result;
      }
   }

   /**
    * Parses the search criteria into name patterns, then gathers the internal groups named in the
    * spec's internal group set, using group sources that depend on whether the container is the
    * exchange, an org container or team managed. Results go into a set, so a group reached through
    * several names appears once. Disabled groups are dropped when the spec asks.
    */
   public WTPrincipal[] getInternalGroups(PrincipalSpec spec, String criteria) throws WTException {
      String[] namePatterns = null;
      String[] internalGroupSet = spec.getInternalGroupSet();
      WTContainer container = spec.getContainer();
      boolean wildcard = false;
      // Null or empty criteria leave namePatterns null, and each add method then accepts every
      // group it finds. The exact string "()" also matches every name: wildcard is on and there
      // are no patterns.
      if (criteria != null && criteria.length() > 0) {
         if (criteria.equals("()")) {
            wildcard = true;
         } else {
            // Take the value after the last '=' and strip surrounding quotes
            StringTokenizer equalsTokenizer = new StringTokenizer(criteria, "=", false);

            // The loop keeps the text after the last '=', and the quote split then takes the first
            // part inside the quotes. Example: name='eng*' gives eng*, which contains '*', so the
            // search uses wildcard matching with that pattern. name='eng' gives the single exact
            // pattern eng.
            String lastToken;
            for(lastToken = null; equalsTokenizer.hasMoreElements(); lastToken = equalsTokenizer.nextToken().trim()) {
            }

            StringTokenizer quoteTokenizer = new StringTokenizer(lastToken, "'", false);
            String value = null;
            if (quoteTokenizer.hasMoreElements()) {
               value = quoteTokenizer.nextToken().trim();
            }

            StringTokenizer starTokenizer = new StringTokenizer(value, "*", false);
            int index = 0;
            // In wildcard mode the whole value is kept as one pattern for isMatch. The second
            // array slot stays null, and findGroupByName skips null slots.
            if (value.indexOf("*") >= 0) {
               wildcard = true;
               namePatterns = new String[2];
               namePatterns[0] = value;
            } else if (starTokenizer.hasMoreElements()) {
               // Without '*', the star tokenizer returns the whole value as one token, so
               // namePatterns holds one exact name, which findGroupByName compares ignoring case.
               namePatterns = new String[starTokenizer.countTokens()];

               String token;
               for(index = 0; starTokenizer.hasMoreElements(); namePatterns[index++] = token) {
                  token = starTokenizer.nextToken().trim();
               }
            }
         }
      }

      // The admin role's display text is compared with the group set entries, so an entry with
      // that text selects the shared team manager group.
      Role adminRole = WTContainerHelper.getAdminRole(ContainerTeam.class);
      HashSet groups = new HashSet();
      // Each requested name is handled on its own. Names that do not apply to this container's
      // type add nothing.
      int count = internalGroupSet.length;

      for(int i = 0; i < count; ++i) {
         if (internalGroupSet[i].equals(WTContainerHelper.UNRESTRICTED_ORG_GROUP_NAME)) {
            this.addUnrestrictedOrgInternalGroup(container, groups, namePatterns, wildcard);
         } else if (internalGroupSet[i].equals(WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME)) {
            this.addAllParticipatingMembersGroup(container, groups, namePatterns, wildcard);
         } else if (internalGroupSet[i].equals(WTContainerHelper.THIS_ORG_NAME)) {
            this.addThisOrgGroup(container, groups, namePatterns, wildcard);
         } else if (internalGroupSet[i].equals(WTContainerHelper.CREATORS_NODE_NAME)) {
            this.addCreatorsGroups(container, groups, namePatterns, wildcard);
         } else if (internalGroupSet[i].equals("INVITED")) {
            if (container instanceof ContainerTeamManaged) {
               this.addInvitedGroup(container, groups, namePatterns, wildcard);
            } else if (container instanceof OrgContainer) {
               this.addSharedTeamGroup(container, "INVITED", groups, namePatterns, wildcard);
            }
         } else if (internalGroupSet[i].equals("GUEST")) {
            if (container instanceof ContainerTeamManaged) {
               this.addGuestGroup(container, groups, namePatterns, wildcard);
            } else if (container instanceof OrgContainer) {
               this.addSharedTeamGroup(container, "GUEST", groups, namePatterns, wildcard);
            }
         } else if (internalGroupSet[i].equals("orgs")) {
            if (container instanceof ContainerTeamManaged) {
               this.addOrgGroups(container, groups, namePatterns, wildcard);
            } else if (container instanceof OrgContainer) {
               this.addSharedTeamGroup(container, "orgs", groups, namePatterns, wildcard);
            }
         } else if (internalGroupSet[i].equals("teamMembers")) {
            if (container instanceof ContainerTeamManaged) {
               this.addTeamMembersGroup(container, groups, namePatterns, wildcard);
            } else if (container instanceof OrgContainer) {
               this.addSharedTeamGroup(container, "teamMembers", groups, namePatterns, wildcard);
            }
         } else if (internalGroupSet[i].equals("roleGroups")) {
            if (container instanceof ContainerTeamManaged) {
               this.addRoleGroups(container, groups, namePatterns, wildcard);
            } else if (container instanceof OrgContainer) {
               this.addSharedTeamGroup(container, "roleGroups", groups, namePatterns, wildcard);
            }
         } else if (internalGroupSet[i].equals("Shared Team Creator")) {
            if (container instanceof OrgContainer) {
               this.addSharedTeamCreator(container, groups, namePatterns, wildcard);
            }
         } else if (internalGroupSet[i].equals(adminRole.getDisplay())) {
            if (container instanceof ContainerTeamManaged) {
               this.addSharedTeamManager(container, groups, namePatterns, wildcard);
            }
         } else if (internalGroupSet[i].equals("Filter Template Creator")) {
            if (container instanceof OrgContainer) {
               this.addNFTCreator(container, groups, namePatterns, wildcard);
            }
         } else if (internalGroupSet[i].equals("ALL")) {
            // ALL expands to every source that suits the container type. For the exchange it is
            // just the unrestricted group. For an org container, lookup adds the site-level
            // unrestricted group. For a team-managed container, lookup adds the org and site
            // groups.
            if (container instanceof ExchangeContainer) {
               this.addUnrestrictedOrgInternalGroup(container, groups, namePatterns, wildcard);
            } else if (container instanceof OrgContainer) {
               this.addAllParticipatingMembersGroup(container, groups, namePatterns, wildcard);
               this.addThisOrgGroup(container, groups, namePatterns, wildcard);
               this.addCreatorsGroups(container, groups, namePatterns, wildcard);
               this.addSharedTeamCreator(container, groups, namePatterns, wildcard);
               this.addNFTCreator(container, groups, namePatterns, wildcard);
               this.addOrgAdmin(container, groups, namePatterns, wildcard);
               this.addAllOrgGroups(container, groups, namePatterns, wildcard);
               if (spec.isPerformLookup()) {
                  this.addUnrestrictedOrgInternalGroup(container, groups, namePatterns, wildcard);
               }
            } else if (container instanceof ContainerTeamManaged) {
               this.addInvitedGroup(container, groups, namePatterns, wildcard);
               this.addGuestGroup(container, groups, namePatterns, wildcard);
               this.addOrgGroups(container, groups, namePatterns, wildcard);
               this.addTeamMembersGroup(container, groups, namePatterns, wildcard);
               this.addRoleGroups(container, groups, namePatterns, wildcard);
               if (spec.isPerformLookup()) {
                  this.addAllParticipatingMembersGroup(container, groups, namePatterns, wildcard);
                  this.addThisOrgGroup(container, groups, namePatterns, wildcard);
                  this.addCreatorsGroups(container, groups, namePatterns, wildcard);
                  this.addUnrestrictedOrgInternalGroup(container, groups, namePatterns, wildcard);
                  this.addOrgAdmin(container, groups, namePatterns, wildcard);
                  this.addSharedTeamManager(container, groups, namePatterns, wildcard);
               }
            }
         }
      }

      // Disabled groups are gathered first and removed afterwards, so the set is not changed while
      // it is being iterated.
      if (spec.isRemoveDisabledPrincipals()) {
         HashSet disabled = new HashSet();
         Iterator iterator = groups.iterator();

         while(iterator.hasNext()) {
            WTPrincipal principal = (WTPrincipal)iterator.next();
            if (principal.isDisabled()) {
               disabled.add(principal);
            }
         }

         groups.removeAll(disabled);
      }

      return (WTPrincipal[])groups.toArray(new WTPrincipal[groups.size()]);
   }

   /**
    * Creates an internal group in the container's principal domain and adds it to the container's
    * profile role group. It returns false, creating nothing, when a profile group of that name
    * already exists at this level. For an org container, a group of that name found only at the
    * exchange does not block, so the org can define its own group that shadows the site one.
    */
   public boolean createProfileGroup(String name, String description, WTContainer container) throws WTException {
      WTGroup createdGroup = null;
      WTGroup newGroup = WTGroup.newWTGroup(name);

      try {
         newGroup.setDescription(description);
         newGroup.setInternal(true);
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }

      // getProfileGroup searches only org and exchange containers, so for any other container
      // existingGroup is null and creation goes ahead.
      WTGroup existingGroup = this.getProfileGroup(name, container);
      DomainAdministeredHelper.setAdminDomain(newGroup, DirectoryHelperSvr.getPrincipalDomainRef(container));
      if (container instanceof OrgContainer) {
         if (existingGroup != null) {
            if (existingGroup.getContainer() instanceof OrgContainer) {
               return false;
            }

            createdGroup = (WTGroup)OrganizationServicesHelper.manager.createPrincipal(newGroup);
         } else {
            createdGroup = (WTGroup)OrganizationServicesHelper.manager.createPrincipal(newGroup);
         }
      } else {
         if (existingGroup != null) {
            return false;
         }

         createdGroup = (WTGroup)OrganizationServicesHelper.manager.createPrincipal(newGroup);
      }

      if (createdGroup != null) {
         Role profileRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.PROFILE_GROUPS);
         if (profileRole == null) {
            profileRole = Role.toRole(WTContainerHelper.PROFILE_GROUPS);
         }

         // When the container has no profile role map, the group is still created and true is
         // returned, but the group sits in neither role group.
         QueryResult result = TeamHelper.service.findRolePrincipalMap(profileRole, null, (WTRoleHolder2)container);
         if (result.hasMoreElements()) {
            RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
            WTGroup profileGroups = (WTGroup)map.getPrincipalParticipant().getPrincipal();
            profileGroups.addMember(createdGroup);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Follows the same rules as createProfileGroup, but returns the blocking existing group where
    * that method returns false, and the new group where it returns true.
    */
   public WTGroup createOrGetProfileGroup(String name, String description, WTContainer container) throws WTException {
      WTGroup createdGroup = null;
      WTGroup newGroup = WTGroup.newWTGroup(name);

      try {
         newGroup.setDescription(description);
         newGroup.setInternal(true);
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }

      WTGroup existingGroup = this.getProfileGroup(name, container);
      DomainAdministeredHelper.setAdminDomain(newGroup, DirectoryHelperSvr.getPrincipalDomainRef(container));
      if (container instanceof OrgContainer) {
         if (existingGroup != null) {
            if (existingGroup.getContainer() instanceof OrgContainer) {
               return existingGroup;
            }

            createdGroup = (WTGroup)OrganizationServicesHelper.manager.createPrincipal(newGroup);
         } else {
            createdGroup = (WTGroup)OrganizationServicesHelper.manager.createPrincipal(newGroup);
         }
      } else {
         if (existingGroup != null) {
            return existingGroup;
         }

         createdGroup = (WTGroup)OrganizationServicesHelper.manager.createPrincipal(newGroup);
      }

      if (createdGroup != null) {
         Role profileRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.PROFILE_GROUPS);
         if (profileRole == null) {
            profileRole = Role.toRole(WTContainerHelper.PROFILE_GROUPS);
         }

         QueryResult result = TeamHelper.service.findRolePrincipalMap(profileRole, null, (WTRoleHolder2)container);
         if (result.hasMoreElements()) {
            RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
            WTGroup profileGroups = (WTGroup)map.getPrincipalParticipant().getPrincipal();
            profileGroups.addMember(createdGroup);
         }

         return createdGroup;
      } else {
         return existingGroup;
      }
   }

   /**
    * An org container searches its own enabled and disabled profile groups and then the
    * exchange's. The exchange searches only its own. Any other container gets null. Names match
    * ignoring case.
    */
   public WTGroup getProfileGroup(String name, WTContainer container) throws WTException {
      WTGroup group;
      if (container instanceof OrgContainer) {
         group = this.findProfileGroup(name, container);
         if (group == null) {
            group = this.findProfileGroup(name, WTContainerHelper.service.getExchangeContainer());
         }
      } else {
         if (!(container instanceof ExchangeContainer)) {
            return null;
         }

         group = this.findProfileGroup(name, container);
      }

      return group;
   }

   /**
    * Maps TRUE to the members of the profile role group and FALSE to the members of the disabled
    * profile role group. A key is absent when its role map is missing or its group has no members.
    * The values are Enumerations, so each can be walked only once.
    */
   public Map<Boolean, Enumeration<WTPrincipal>> getProfileGroups(WTContainer container) throws WTException {
      HashMap profileGroups = new HashMap();
      Role profileRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.PROFILE_GROUPS);
      if (profileRole == null) {
         profileRole = Role.toRole(WTContainerHelper.PROFILE_GROUPS);
      }

      Role disabledRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.DISABLED_PROFILE_GROUPS);
      if (disabledRole == null) {
         disabledRole = Role.toRole(WTContainerHelper.DISABLED_PROFILE_GROUPS);
      }

      QueryResult result = TeamHelper.service.findRolePrincipalMap(profileRole, null, (WTRoleHolder2)container);
      Enumeration members;
      if (result.hasMoreElements()) {
         RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
         WTGroup roleGroup = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         // Direct members only (false), which are the profile groups themselves rather than the
         // users inside them.
         members = OrganizationServicesHelper.manager.members(roleGroup, false);
         if (members.hasMoreElements()) {
            profileGroups.put(Boolean.TRUE, members);
         }
      }

      result = TeamHelper.service.findRolePrincipalMap(disabledRole, null, (WTRoleHolder2)container);
      if (result.hasMoreElements()) {
         RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
         WTGroup roleGroup = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         members = OrganizationServicesHelper.manager.members(roleGroup, false);
         if (members.hasMoreElements()) {
            profileGroups.put(Boolean.FALSE, members);
         }
      }

      return profileGroups;
   }

   /**
    * Answers from the shared cache keyed by the user's object identifier, and builds the entry on
    * a miss. Both paths return a copy made by clone, so callers may change the returned sets
    * without changing the cached entry.
    */
   public Map getProfileGroupsForUser(WTUser user) throws WTException {
      ProfileGroupsCache cache = getProfileGroupsCache();
      HashMap userMap = (HashMap)cache.get(PersistenceHelper.getObjectIdentifier(user));
      if (userMap != null) {
         if (DEBUG && DebugProperties.isReport(this)) {
            LOG.report("Users map found in cache with key: " + PersistenceHelper.getObjectIdentifier(user));
         }

         return this.clone(userMap);
      } else {
         userMap = new HashMap();
         if (DEBUG && DebugProperties.isReport(this)) {
            LOG.report("Users map not found in cache with key: " + PersistenceHelper.getObjectIdentifier(user) + " building map of profile groups");
         }

         // The user's parent group ids are matched against the members of every profile role group
         // in the system, not just one container's. Each profile group whose id is among those
         // parents goes into the enabled or disabled set.
         Set parentGroupIds = OrganizationServicesHelper.manager.parentGroupMap(user).keySet();
         Set enabledGroups = new HashSet();
         Set disabledGroups = new HashSet();
         HashMap profileGroupMembers = this.getMembersOfProfileGroups();
         HashMap disabledGroupMembers = this.getMembersOfDisabledProfileGroups();
         int i;
         Iterator keys;
         ObjectIdentifier groupId;
         if (profileGroupMembers != null && profileGroupMembers.size() > 0 && parentGroupIds.size() > 0) {
            keys = profileGroupMembers.keySet().iterator();

            // The counted loop advances the key iterator once per entry, so each key is visited
            // exactly once.
            for(i = 0; i < profileGroupMembers.size(); ++i) {
               groupId = (ObjectIdentifier)keys.next();
               if (parentGroupIds.contains(groupId)) {
                  enabledGroups.add(profileGroupMembers.get(groupId));
               }
            }
         }

         if (disabledGroupMembers != null && disabledGroupMembers.size() > 0 && parentGroupIds.size() > 0) {
            keys = disabledGroupMembers.keySet().iterator();

            for(i = 0; i < disabledGroupMembers.size(); ++i) {
               groupId = (ObjectIdentifier)keys.next();
               if (parentGroupIds.contains(groupId)) {
                  disabledGroups.add(disabledGroupMembers.get(groupId));
               }
            }
         }

         // A built entry always has both keys, possibly with empty sets, unlike the result of
         // getProfileGroups.
         userMap.put(new Boolean(true), enabledGroups);
         userMap.put(new Boolean(false), disabledGroups);
         if (DEBUG && DebugProperties.isReport(this)) {
            LOG.report("Users map added to ProfileGroupsCache with key: " + PersistenceHelper.getObjectIdentifier(user));
         }

         // Entries stay until removeUsersFromProfileGroupsCache drops them. The enable, disable
         // and delete methods call it for the members of the affected group.
         cache.put(PersistenceHelper.getObjectIdentifier(user), userMap);
         return this.clone(userMap);
      }
   }

   /**
    * Takes the user's enabled profile groups and removes exchange-level groups whose name is also
    * used by an enabled group outside the exchange, so the local group hides the site one.
    * Example: site Eng, org Eng and site QA become org Eng and site QA. Names are compared
    * exactly, and only the copy is edited, not the cached entry.
    */
   public Map getProfileGroupsForRoleAccessCheck(WTUser user) throws WTException {
      Map profileGroups = this.getProfileGroupsForUser(user);
      Set enabledGroups = (Set)profileGroups.get(Boolean.TRUE);
      HashSet localNames = new HashSet();
      HashSet exchangeGroups = new HashSet();
      WTContainerRef exchangeRef = WTContainerHelper.getExchangeRef();
      Iterator iterator = enabledGroups.iterator();

      WTGroup group;
      while(iterator.hasNext()) {
         Object element = iterator.next();
         group = (WTGroup)element;
         if (exchangeRef.equals(((WTGroup)element).getContainerReference())) {
            exchangeGroups.add(group);
         } else {
            localNames.add(group.getName());
         }
      }

      // Site-level groups are dropped when a group of the same name exists locally
      iterator = exchangeGroups.iterator();

      while(iterator.hasNext()) {
         group = (WTGroup)iterator.next();
         if (localNames.contains(group.getName())) {
            enabledGroups.remove(group);
         }
      }

      return profileGroups;
   }

   public void updateProfileGroup(WTGroup group) throws WTException {
      // Saves the group's changed attributes through the organization service. The profile group
      // cache is not cleared here.
      OrganizationServicesHelper.manager.updatePrincipal(group);
   }

   /**
    * The recursive member list is read before the group is deleted and used afterwards to drop
    * those users' cache entries.
    */
   public void deleteProfileGroup(WTGroup group) throws WTException {
      Enumeration members = OrganizationServicesHelper.manager.members(group, true);
      OrganizationServicesHelper.manager.delete(group);
      if (DEBUG && DebugProperties.isReport(this)) {
         LOG.report("Profile group " + PersistenceHelper.getObjectIdentifier(group) + " deleted, removing users in group from profile groups cache");
      }

      this.removeUsersFromProfileGroupsCache(members);
   }

   /**
    * Gathers the recursive members of every group first, deletes all the groups in one call, then
    * drops the cache entries of the gathered members. A user in several groups is removed more
    * than once, and each repeat removal has no further effect.
    */
   public void deleteProfileGroups(WTCollection groups) throws WTException {
      Iterator iterator = groups.persistableIterator();
      ArrayList allMembers = new ArrayList();

      while(iterator.hasNext()) {
         WTGroup group = (WTGroup)iterator.next();
         Enumeration members = OrganizationServicesHelper.manager.members(group, true);
         List memberList = Collections.list(members);
         allMembers.addAll(memberList);
      }

      OrganizationServicesHelper.manager.deleteGroups(groups);
      Vector memberVector = new Vector(allMembers);
      Enumeration memberEnumeration = memberVector.elements();
      this.removeUsersFromProfileGroupsCache(memberEnumeration);
   }

   /**
    * Mirror of enableProfileGroup: takes the group out of the profile role group, adds it to the
    * disabled one, and clears its members' cache entries.
    */
   public void disableProfileGroup(WTGroup group) throws WTException {
      WTContainer container = group.getContainer();
      Role profileRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.PROFILE_GROUPS);
      if (profileRole == null) {
         profileRole = Role.toRole(WTContainerHelper.PROFILE_GROUPS);
      }

      Role disabledRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.DISABLED_PROFILE_GROUPS);
      if (disabledRole == null) {
         disabledRole = Role.toRole(WTContainerHelper.DISABLED_PROFILE_GROUPS);
      }

      QueryResult result = TeamHelper.service.findRolePrincipalMap(profileRole, null, (WTRoleHolder2)container);
      WTGroup roleGroup;
      if (result.hasMoreElements()) {
         RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
         roleGroup = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         OrganizationServicesHelper.manager.removeMember(roleGroup, group);
      }

      result = TeamHelper.service.findRolePrincipalMap(disabledRole, null, (WTRoleHolder2)container);
      if (result.hasMoreElements()) {
         RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
         roleGroup = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         OrganizationServicesHelper.manager.addMember(roleGroup, group);
      }

      if (DEBUG && DebugProperties.isReport(this)) {
         LOG.report("Profile group " + PersistenceHelper.getObjectIdentifier(group) + " disabled, removing users in group from profile groups cache");
      }

      this.removeUsersFromProfileGroupsCache(OrganizationServicesHelper.manager.members(group, true));
   }

   /**
    * Records the flag at the given container only, inside one transaction. If this container has
    * no filter for the object's type, one is created. An existing link for the object is updated,
    * or a new one is made. Ancestors are not touched, and isFiltered checks nearer containers
    * first, so this setting overrides theirs.
    */
   public void setFiltered(WTContainedFilterable filterable, WTContainer container, boolean filtered) throws WTPropertyVetoException, WTException {
      if (DEBUG_FILTERABLE_FILTERING) {
         System.out.println("<-- Entering setFiltered:   filterableInstance: " + filterable.getClass().getName() + "  (" + filterable.getIdentity() + ")" + "   container: " + container.getName() + " filtered: " + filtered);
      }

      Transaction transaction = new Transaction();

      try {
         transaction.start();
         ContainerFilterLink link = null;
         QueryResult filterResult = this.getContainerFilterForType(filterable.getClass().getName(), container);
         if (!filterResult.hasMoreElements()) {
            WTContainerFilter newFilter = WTContainerFilter.newWTContainerFilter();
            newFilter.setContainer(container);
            newFilter.setFilterType(filterable.getConceptualClassname());
            PersistenceHelper.manager.save(newFilter);
            if (DEBUG_FILTERABLE_FILTERING) {
               System.out.println("<-- Created a new WTContainerFilter for container: " + newFilter.getContainer().getName() + " and type:      " + newFilter.getFilterType());
            }

            link = ContainerFilterLink.newContainerFilterLink(newFilter, filterable);
         } else {
            Object[] filterRow = (Object[])filterResult.nextElement();
            WTContainerFilter filter = (WTContainerFilter)filterRow[0];
            HashSet filterables = new HashSet();
            filterables.add(filterable);
            QueryResult linkResult = this.getContainerFilterLink(filterables, filter);
            if (linkResult.hasMoreElements()) {
               Object[] linkRow = (Object[])linkResult.nextElement();
               link = (ContainerFilterLink)linkRow[0];
            }

            if (link == null) {
               link = ContainerFilterLink.newContainerFilterLink(filter, filterable);
            }
         }

         // The link is saved in the same transaction as any new filter, so a failed link save also
         // removes the new filter.
         link.setFiltered(filtered);
         PersistenceHelper.manager.save(link);
         transaction.commit();
         transaction = null;
      } finally {
         if (transaction != null) {
            transaction.rollback();
         }

      }

   }

   /**
    * Classifies a group by the type of its container. Reserved names are checked first, ignoring
    * case, then membership in the container's profile, creators or team role groups. Returns the
    * matching type name, or null when nothing matches or the container is of another type.
    */
   public String getInternalGroupType(WTGroup group) throws WTException {
      WTContainer container = group.getContainer();
      if (container instanceof ExchangeContainer) {
         if (group.getName().equalsIgnoreCase(WTContainerHelper.UNRESTRICTED_ORG_GROUP_NAME)) {
            return WTContainerHelper.UNRESTRICTED_ORG_GROUP_NAME;
         }

         if (group.getName().equalsIgnoreCase(WTContainerHelper.THIS_ORG_NAME)) {
            return WTContainerHelper.THIS_ORG_NAME;
         }

         if (group.getName().equalsIgnoreCase(WTContainerHelper.PROFILE_GROUPS)) {
            return WTContainerHelper.PROFILE_GROUPS;
         }

         if (group.getName().equalsIgnoreCase(WTContainerHelper.DISABLED_PROFILE_GROUPS)) {
            return WTContainerHelper.DISABLED_PROFILE_GROUPS;
         }

         Map profileGroups = this.getProfileGroups(container);
         Enumeration enabled = (Enumeration)profileGroups.get(new Boolean(true));
         if (enabled != null && enabled.hasMoreElements()) {
            while(enabled.hasMoreElements()) {
               WTGroup profileGroup = (WTGroup)enabled.nextElement();
               if (group.getName().equalsIgnoreCase(profileGroup.getName())) {
                  return WTContainerHelper.PROFILE_GROUPS;
               }
            }
         }

         Enumeration disabled = (Enumeration)profileGroups.get(new Boolean(false));
         if (disabled != null && disabled.hasMoreElements()) {
            while(disabled.hasMoreElements()) {
               WTGroup profileGroup = (WTGroup)disabled.nextElement();
               if (group.getName().equalsIgnoreCase(profileGroup.getName())) {
                  return WTContainerHelper.DISABLED_PROFILE_GROUPS;
               }
            }
         }
      } else if (container instanceof OrgContainer) {
         if (group.getName().equalsIgnoreCase(WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME)) {
            return WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME;
         }

         if (group.getName().equalsIgnoreCase(WTContainerHelper.THIS_ORG_NAME)) {
            return WTContainerHelper.THIS_ORG_NAME;
         }

         if (group.getName().equalsIgnoreCase(WTContainerHelper.PROFILE_GROUPS)) {
            return WTContainerHelper.PROFILE_GROUPS;
         }

         if (group.getName().equalsIgnoreCase(WTContainerHelper.DISABLED_PROFILE_GROUPS)) {
            return WTContainerHelper.DISABLED_PROFILE_GROUPS;
         }

         if (group.getName().equalsIgnoreCase("Shared Team Creator")) {
            return "Shared Team Creator";
         }

         if (group.getName().equalsIgnoreCase("Filter Template Creator")) {
            return "Filter Template Creator";
         }

         // A creators group is reported under its own name rather than a shared type constant.
         WTGroup[] creatorGroups = this.getCreatorGroups(container);
         int count = creatorGroups.length;

         for(int i = 0; i < count; ++i) {
            if (group.getName().equalsIgnoreCase(creatorGroups[i].getName())) {
               return creatorGroups[i].getName();
            }
         }

         Map profileGroups = this.getProfileGroups(container);
         Enumeration enabled = (Enumeration)profileGroups.get(new Boolean(true));
         if (enabled != null && enabled.hasMoreElements()) {
            while(enabled.hasMoreElements()) {
               WTGroup profileGroup = (WTGroup)enabled.nextElement();
               if (group.getName().equalsIgnoreCase(profileGroup.getName())) {
                  return WTContainerHelper.PROFILE_GROUPS;
               }
            }
         }

         Enumeration disabled = (Enumeration)profileGroups.get(new Boolean(false));
         if (disabled != null && disabled.hasMoreElements()) {
            while(disabled.hasMoreElements()) {
               WTGroup profileGroup = (WTGroup)disabled.nextElement();
               if (group.getName().equalsIgnoreCase(profileGroup.getName())) {
                  return WTContainerHelper.DISABLED_PROFILE_GROUPS;
               }
            }
         }
      } else if (container instanceof ContainerTeamManaged) {
         if (group.getName().equalsIgnoreCase("INVITED")) {
            return "INVITED";
         }

         if (group.getName().equalsIgnoreCase("GUEST")) {
            return "GUEST";
         }

         if (group.getName().equalsIgnoreCase("teamMembers")) {
            return "teamMembers";
         }

         // In a team-managed container, role groups and organization groups are recognized by
         // membership in the team's roleGroups and orgs groups. roleGroups is checked first.
         Role roleGroupsRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), "roleGroups");
         if (roleGroupsRole == null) {
            roleGroupsRole = Role.toRole("roleGroups");
         }

         Role orgsRole = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), "orgs");
         if (orgsRole == null) {
            orgsRole = Role.toRole("orgs");
         }

         WTGroup roleGroups = null;
         WTGroup orgGroups = null;
         ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged)container);
         QueryResult result = TeamHelper.service.findRolePrincipalMap(roleGroupsRole, null, containerTeam);
         if (result.hasMoreElements()) {
            RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
            roleGroups = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         }

         result = TeamHelper.service.findRolePrincipalMap(orgsRole, null, containerTeam);
         if (result.hasMoreElements()) {
            RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
            orgGroups = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         }

         if (roleGroups != null && OrganizationServicesHelper.manager.isMember(roleGroups, group)) {
            return "roleGroups";
         }

         if (orgGroups != null && OrganizationServicesHelper.manager.isMember(orgGroups, group)) {
            return "orgs";
         }
      }

      return null;
   }

   /**
    * Looks the name up among the container's enabled profile groups, then its disabled ones,
    * ignoring case. Returns null when the name is in neither.
    */
   public String getProfileGroupType(WTGroup group) throws WTException {
      WTContainer container = group.getContainer();
      Map profileGroups = this.getProfileGroups(container);
      Enumeration enabled = (Enumeration)profileGroups.get(new Boolean(true));
      if (enabled != null && enabled.hasMoreElements()) {
         while(enabled.hasMoreElements()) {
            WTGroup profileGroup = (WTGroup)enabled.nextElement();
            if (group.getName().equalsIgnoreCase(profileGroup.getName())) {
               return WTContainerHelper.PROFILE_GROUPS;
            }
         }
      }

      Enumeration disabled = (Enumeration)profileGroups.get(new Boolean(false));
      if (disabled != null && disabled.hasMoreElements()) {
         while(disabled.hasMoreElements()) {
            WTGroup profileGroup = (WTGroup)disabled.nextElement();
            if (group.getName().equalsIgnoreCase(profileGroup.getName())) {
               return WTContainerHelper.DISABLED_PROFILE_GROUPS;
            }
         }
      }

      return null;
   }

   public void checkIdentity(WTContainer container) throws WTException {
      // Throws UniquenessException when a container of the same class and name already exists
      // under the same parent, using the same test as exists.
      if (this.exists(container)) {
         throw new UniquenessException(container);
      }
   }

   /**
    * On the first call it creates the exchange with a localized name and description and inserts
    * it. It then points the exchange's identity at the exchange itself and applies that through
    * the identity service, so the exchange is its own container. When an exchange is already held,
    * it is refreshed and returned instead.
    */
   public ExchangeContainer createExchange() throws WTException {
      if (this.exchange == null) {
         ExchangeContainer newExchange = ExchangeContainer.newExchangeContainer();

         try {
            newExchange.setName(WTIntrospector.getClassInfo(ExchangeContainer.class).toDisplayNameMessage().getLocalizedMessage(null));
            newExchange.setDescription(WTMessage.getLocalizedMessage("wt.inf.container.containerResource", containerResource.EXCHANGE_CONTAINER_DESCRIPTION, (Object[])null));
         } catch (WTPropertyVetoException e) {
            throw new WTException(e);
         }

         PersistenceServerHelper.manager.insert(newExchange);
         WTContainerIdentity identity = (WTContainerIdentity)newExchange.getIdentificationObject();

         try {
            identity.setContainerReference(WTContainerRef.newWTContainerRef(newExchange));
         } catch (WTPropertyVetoException e) {
            throw new WTException(e);
         }

         this.exchange = (ExchangeContainer)IdentityHelper.service.changeIdentity(newExchange, identity);
      } else {
         this.exchange = (ExchangeContainer)PersistenceHelper.manager.refresh(this.exchange);
      }

      return this.exchange;
   }

   public ScheduleQueue getDeleteQueue() {
      // Delegates to the delete handler built at startup.
      return this.deleteManagerEventHandler.getQueue();
   }

   /**
    * Uses the validator the creator factory registers for the requestor's type. With no validator
    * it returns null, and otherwise whatever the validator returns.
    */
   public WTOrganization getOrganization(Object requestor) throws WTException {
      WTOrganizationValidator validator = WTContainerCreatorFactory.getInstance().getValidator(requestor, null);
      if (validator == null) {
         if (DEBUG && DebugProperties.isReport(this)) {
            LOG.report("StandardWTContainerService --> No validator for requestor: " + IdentityFactory.getDisplayIdentity(requestor));
         }

         return null;
      } else {
         return validator.validate(requestor);
      }
   }

   /**
    * Returns the first free name under parentRef that getUnusedDomainInfo derives from name. The
    * attempt count is dropped.
    */
   public String getUnusedDomainName(String name, AdminDomainRef parentRef) throws WTException {
      if (DEBUG && DebugProperties.isReport(this)) {
         LOG.enter(CLASSNAME, "getUnusedDomainName", new Object[]{name, AdministrativeDomainServerHelper.manager.getLogDomainPath(parentRef)});
      }

      DomainInfo domainInfo = this.getUnusedDomainInfo(name, parentRef);
      String domainName = domainInfo.domainName;
      if (DEBUG && DebugProperties.isReport(this)) {
         LOG.exit(CLASSNAME, "getUnusedDomainName", domainName);
      }

      return domainName;
   }

   /**
    * Only organizations whose domain belongs to the exchange can qualify. For those, it asks
    * getUnusedDomainInfo about the organization's name under its domain's parent domain. A count
    * above zero means the plain name was already in use there, so true is returned.
    */
   public boolean isInApplicationGeneratedDomain(WTOrganization organization) throws WTException {
      if (DEBUG && DebugProperties.isReport(this)) {
         LOG.enter(CLASSNAME, "isInApplicationGeneratedDomain", new Object[]{organization});
      }

      boolean generated;
      AdministrativeDomain domain = DomainAdministeredHelper.getAdminDomain(organization);
      if (!WTContainerHelper.isExchangeRef(domain.getContainerReference())) {
         generated = false;
      } else {
         generated = this.getUnusedDomainInfo(organization.getName(), DomainAdministeredHelper.getAdminDomainRef(domain)).attempts > 0;
      }

      if (DEBUG && DebugProperties.isReport(this)) {
         LOG.exit(CLASSNAME, "isInApplicationGeneratedDomain", generated);
      }

      return generated;
   }

   /**
    * Needs a parent reference with a key and a non-null name, and otherwise answers false without
    * querying. It matches containers of the same class with the same name under the same parent.
    * For classes configured as mark-for-deletable, the query also requires markForDelete to be at
    * least zero.
    */
   public boolean exists(WTContainer container) throws WTException {
      boolean exists;
      if (container.getContainerReference() != null && container.getContainerReference().getKey() != null) {
         if (container.getName() == null) {
            exists = false;
         } else {
            QuerySpec spec = new QuerySpec();
            spec.appendClassList(container.getClass(), false);
            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", 0, false);
            spec.appendWhere(WTContainerHelper.getWhereContainerIs(container.getContainerReference()), WTContainerHelper.ZERO);
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(WTContainer.class, "containerInfo.name", "=", container.getName()), WTContainerHelper.ZERO);
            WTContainerHelper.ContainerInfo info = WTContainerHelper.containerConfig.getInfo(container.getClass());
            if (info != null && info.markForDeletable) {
               spec.appendAnd();
               spec.appendWhere(new SearchCondition(WTContainer.class, "thePersistInfo.markForDelete", ">=", 0L), WTContainerHelper.ZERO);
            }

            QuerySpec existsSpec = new QuerySpec();
            existsSpec.setAdvancedQueryEnabled(true);
            existsSpec.appendFrom(new NullTableExpression());
            existsSpec.appendSelect(new ConstantExpression(new Integer(1)), false);
            existsSpec.appendWhere(new ExistsExpression(spec), WTContainerHelper.ZERO);
            QueryResult result = PersistenceServerHelper.manager.query(spec);
            exists = result.hasMoreElements();
         }
      } else {
         exists = false;
      }

      return exists;
   }

   /**
    * For each creators link, uses the group the link already points to, or creates an internal
    * creators group in the org container named after the creators role for the link's class. The
    * group is then granted CREATE on that class in the org's base public domain, and READ on every
    * concrete template type in the org's system domain. The org reference is filled in if missing,
    * and the saved link is put back into the map.
    */
   public void save(CreatorsMap creatorsMap) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "save", new Object[]{creatorsMap});
      }

      OrgContainer orgContainer = (OrgContainer)creatorsMap.getContainer().getReferencedContainer();
      String orgDisplayName = IdentityFactory.getDisplayIdentity(orgContainer).toString();
      Iterator links = creatorsMap.values().iterator();

      while(true) {
         while(links.hasNext()) {
            CreatorsLink link = (CreatorsLink)links.next();
            WTGroup creatorsGroup;
            // A link counts as having a group only when both its role A reference and that
            // reference's key are set.
            if (link.getRoleAObjectRef() != null && link.getRoleAObjectRef().getKey() != null) {
               creatorsGroup = (WTGroup)OrganizationServicesHelper.manager.getPrincipal((ObjectIdentifier)link.getRoleAObjectRef().getKey());
            } else {
               try {
                  Role creatorsRole = WTContainerHelper.getCreatorsRole(link.getContainerClass());
                  ClassInfo classInfo = WTIntrospector.getClassInfo(link.getContainerClass());
                  WTGroup newGroup = WTGroup.newWTGroup(creatorsRole.toString());
                  newGroup.setDescription(WTMessage.getLocalizedMessage("wt.inf.container.containerResource", containerResource.CREATORS_GROUP_DESCRIPTION, new Object[]{classInfo.getDisplayName(), orgDisplayName}));
                  creatorsGroup = DirectoryHelperSvr.save(newGroup, orgContainer);
                  link.setRoleAObject(creatorsGroup);
                  if (DEBUG && DebugProperties.isReport(this)) {
                     LOG.report("StandardWTContainerService --> Created group: " + creatorsGroup);
                  }
               } catch (WTPropertyVetoException e) {
                  throw new WTContainerException(e);
               }
            }

            AdminDomainRef baseDomainRef = WTContainerHelper.service.getBasePublicDomain(orgContainer, link.getContainerClass());
            WTPrincipalReference groupRef = WTPrincipalReference.newWTPrincipalReference(creatorsGroup);
            WTContainerServerHelper.saveAccessControlRule(baseDomainRef, link.getContainerClassName(), null, groupRef, true, CREATE_PERMISSION);
            StandardWTContainerService.TemplateTypes.saveRules(orgContainer.getSystemDomainReference(), groupRef);
            if (link.getContainer() == null) {
               link.setRoleBObjectRef(creatorsMap.getContainer());
            }

            CreatorsLink savedLink = (CreatorsLink)PersistenceHelper.manager.save(link);
            creatorsMap.put(savedLink.getContainerClass(), savedLink);
         }

         if (DEBUG && DebugProperties.isTrace(this)) {
            LOG.exit(CLASSNAME, "save");
         }

         return;
      }
   }

   /**
    * The exchange is refreshed first so the check sees the stored value. Classic can be assigned
    * only once, and a later call throws. The classic id is recorded through WTContainerHelper
    * before the exchange is modified.
    */
   public void setClassic(WTContainer container) throws WTException {
      this.exchange = (ExchangeContainer)PersistenceHelper.manager.refresh(this.exchange);
      if (this.exchange.getClassic() != null) {
         throw new WTContainerException("The value of classic cannot be reassigned");
      } else {
         try {
            this.exchange.setClassic(container);
            WTContainerHelper.setClassicOid(PersistenceHelper.getObjectIdentifier(container));
         } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e, "Unable to set classic");
         }

         this.exchange = (ExchangeContainer)PersistenceHelper.manager.modify(this.exchange);
      }
   }

   /**
    * For the exchange it returns just its localized name. Otherwise it adds each container from
    * the ancestors iterator to the front of a list, so the path reads from the top down, joined by
    * ", ". The first container the caller cannot read is shown as a secured-information message,
    * and the walk stops there. Example: C, B, A gives "A, B, C"; if B is unreadable, the result is
    * the message followed by ", C".
    */
   public String getDisplayPath(WTContainerRef containerRef, Locale locale) throws WTException {
      if (WTContainerHelper.isExchangeRef(containerRef)) {
         return (IdentityFactory.getDisplayIdentity(containerRef.getReferencedContainerReadOnly())).getLocalizedMessage(locale);
      } else {
         LinkedList pathElements = new LinkedList();
         ContainerIterator ancestors = WTContainerHelper.getAncestors(containerRef);

         while(ancestors.hasNext()) {
            WTContainerRef ancestorRef = null;
            // Access checks are off only while the iterator loads the next container. The READ
            // check below then decides what the caller may see.
            boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);

            try {
               ancestorRef = ancestors.nextContainerRef();
            } finally {
               SessionServerHelper.manager.setAccessEnforced(enforced);
            }

            if (!AccessControlHelper.manager.hasAccess(ancestorRef, AccessPermission.READ)) {
               pathElements.addFirst(WTMessage.getLocalizedMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[])null, locale));
               break;
            }

            String displayName = (IdentityFactory.getDisplayIdentity(ancestorRef.getReferencedContainerReadOnly())).getLocalizedMessage(locale);
            pathElements.addFirst(displayName);
         }

         StringBuffer buffer = new StringBuffer(pathElements.size() * 20);
         Iterator iterator = pathElements.iterator();

         do {
            buffer.append((String)iterator.next());
            if (!iterator.hasNext()) {
               return buffer.toString();
            }

            buffer.append(", ");
         } while(true);
      }
   }

   private final StatementSpec getGuestMemberSpec(ContainerSpec spec) throws WTException {
      // Returns the guest membership statement for the spec, or null, which getContainers treats
      // as having no guest rows.
      return ContainerTeamHelper.getMembershipQuerySpec(spec, "GUEST");
   }

   private final DirectoryContextProvider getPublicContextProvider(WTContainer container, Class principalClass, boolean restricted) throws WTException {
      // The classic container is answered with the exchange's provider, under the same restriction
      // flag.
      if (WTContainerHelper.isClassicContainer(container)) {
         container = this.exchange;
      }

      return ContextProviderDelegateFactory.getInstance().get(WTContainerRef.newWTContainerRef(container), (String)null).getPublicContextProvider(container, principalClass, restricted);
   }

   /**
    * A non-org container takes the flag from its nearest org container, and false when there is
    * none.
    */
   private final boolean isRestrictedDirectorySearchScope(WTContainer container) throws WTException {
      OrgContainer orgContainer;
      if (container instanceof OrgContainer) {
         orgContainer = (OrgContainer)container;
         return orgContainer.isRestrictedDirectorySearchScope();
      } else {
         orgContainer = this.getOrgContainer(container);
         return orgContainer == null ? false : orgContainer.isRestrictedDirectorySearchScope();
      }
   }

   /**
    * Cuts the name to the domain name limit and replaces '/' with '-', since '/' separates domain
    * path parts. It then tries the plain name, then name[1], name[2] and so on under parentRef,
    * and returns the first name no domain uses together with its attempt number. Example: A/B with
    * A-B taken and A-B[1] free gives A-B[1] and 1. It throws once the name with the maximum
    * attempt number is also taken.
    */
   private DomainInfo getUnusedDomainInfo(String name, AdminDomainRef parentRef) throws WTException {
      String parentPath = AdministrativeDomainHelper.manager.getDomainPath(parentRef) + "/";
      char[] chars = name.toCharArray();
      // Truncation happens before any suffix is added. DomainInfo's limit leaves room for that
      // suffix.
      int length = chars.length < DomainInfo.domainNameUpperLimit ? chars.length : DomainInfo.domainNameUpperLimit;

      // '/' is the path separator, so it cannot appear in a domain name
      for(int i = 0; i < length; ++i) {
         if (chars[i] == '/') {
            chars[i] = '-';
         }
      }

      String baseName = new String(chars, 0, length);
      int attempt = 0;

      while(true) {
         String candidate;
         if (attempt > 0) {
            candidate = new StringBuffer().append(baseName).append('[').append(attempt).append(']').toString();
         } else {
            candidate = baseName;
         }

         if (AdministrativeDomainHelper.manager.getDomain(parentPath + candidate) == null) {
            return new DomainInfo(candidate, attempt);
         }

         if (attempt == WTContainerServerHelper.MAX_DOMAIN_CREATION_ATTEMPTS) {
            throw new WTContainerException("Unable to find unused domain after \"" + attempt + "\" attempts. Name: \"" + name + "\" Parent: \"" + AdministrativeDomainHelper.manager.getDisplayDomainPath(parentRef) + "\"");
         }

         ++attempt;
      }
   }

   private WTGroup getAdministratorsReadOnly(WTContainerRef containerRef) throws WTException {
      // The exchange's administrators are read from the held exchange. Other containers are read
      // through a read-only reference.
      WTGroup administrators;
      if (WTContainerHelper.isExchangeRef(containerRef)) {
         administrators = WTContainerServerHelper.getAdministratorsReadOnly(this.exchange);
      } else {
         WTContainer container = containerRef.getReferencedContainerReadOnly();
         administrators = WTContainerServerHelper.getAdministratorsReadOnly(container);
      }

      return administrators;
   }

   /**
    * Selects whole filter objects of one type in one container. Rows come back as arrays with the
    * filter in slot 0, which is how callers read them.
    */
   private QueryResult getContainerFilterForType(String filterType, WTContainer container) throws WTException {
      long containerId = PersistenceHelper.getObjectIdentifier(container).getId();
      QuerySpec spec = new QuerySpec();
      int filterIndex = spec.appendClassList(WTContainerFilter.class, true);
      spec.appendWhere(new SearchCondition(WTContainerFilter.class, "filterType", "=", filterType), new int[]{filterIndex});
      spec.appendAnd();
      spec.appendWhere(new SearchCondition(WTContainerFilter.class, "containerReference.key.id", "=", containerId), new int[]{filterIndex});
      return PersistenceServerHelper.manager.query(spec);
   }

   /**
    * Joins filters in the given filter's container to links whose role B id is among the given
    * objects and whose role A is such a filter. Only the filter's container id enters the query.
    * Rows are arrays with the link in slot 0.
    */
   private QueryResult getContainerFilterLink(HashSet<WTContainedFilterable> filterables, WTContainerFilter filter) throws WTException {
      long containerId = PersistenceHelper.getObjectIdentifier(filter.getContainer()).getId();
      long[] filterableIds = new long[filterables.size()];
      int index = 0;

      for(Iterator iterator = filterables.iterator(); iterator.hasNext(); filterableIds[index++] = PersistenceHelper.getObjectIdentifier((Persistable)iterator.next()).getId()) {
      }

      QuerySpec spec = new QuerySpec();
      int filterIndex = spec.appendClassList(WTContainerFilter.class, false);
      spec.appendWhere(new SearchCondition(WTContainerFilter.class, "containerReference.key.id", "=", containerId), new int[]{filterIndex});
      spec.appendAnd();
      int linkIndex = spec.appendClassList(ContainerFilterLink.class, true);
      spec.appendWhere(new SearchCondition(new ClassAttribute(ContainerFilterLink.class, "roleBObjectRef.key.id"), "IN", new ArrayExpression(filterableIds)), new int[]{linkIndex});
      spec.appendAnd();
      ClassAttribute linkFilterId = new ClassAttribute(ContainerFilterLink.class, "roleAObjectRef.key.id");
      ClassAttribute filterId = new ClassAttribute(WTContainerFilter.class, "thePersistInfo.theObjectIdentifier.id");
      spec.appendWhere(new SearchCondition(linkFilterId, "=", filterId), new int[]{linkIndex, filterIndex});
      QueryResult result = PersistenceServerHelper.manager.query(spec);
      if (DEBUG_FILTERABLE_FILTERING) {
         System.out.println("##  getContainerFilterLink  result: " + result.toString());
      }

      return result;
   }

   private void findGroupUsingRolePrincipalMap(HashSet groups, WTContainer container, Role role, String[] namePatterns, boolean wildcard) throws WTException {
      // Adds the principal mapped to the role on the container when a map exists and the name
      // patterns accept it. Only the first map returned is used.
      QueryResult result = TeamHelper.service.findRolePrincipalMap(role, null, (WTRoleHolder2)container);
      if (result.hasMoreElements()) {
         RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
         WTGroup group = (WTGroup)map.getPrincipalParticipant().getPrincipal();
         if (namePatterns == null) {
            groups.add(group);
         } else if (this.findGroupByName(namePatterns, group, wildcard)) {
            groups.add(group);
         }
      }

   }

   /**
    * The unrestricted organizations group is always read from the exchange, whatever container is
    * passed.
    */
   private void addUnrestrictedOrgInternalGroup(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      if (!(container instanceof ExchangeContainer)) {
         container = WTContainerHelper.service.getExchangeContainer();
      }

      Role role = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.UNRESTRICTED_ORG_GROUP_NAME);
      if (role == null) {
         role = Role.toRole(WTContainerHelper.UNRESTRICTED_ORG_GROUP_NAME);
      }

      this.findGroupUsingRolePrincipalMap(groups, container, role, namePatterns, wildcard);
   }

   /**
    * The exchange adds nothing. A non-org container is replaced by its org container before the
    * role lookup.
    */
   private void addAllParticipatingMembersGroup(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      if (!(container instanceof ExchangeContainer)) {
         if (!(container instanceof OrgContainer)) {
            container = WTContainerHelper.service.getOrgContainer(container);
         }

         Role role = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME);
         if (role == null) {
            role = Role.toRole(WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME);
         }

         this.findGroupUsingRolePrincipalMap(groups, container, role, namePatterns, wildcard);
      }

   }

   /**
    * Resolves the container the same way as addAllParticipatingMembersGroup, then adds the group
    * mapped to the this-organization role.
    */
   private void addThisOrgGroup(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      if (!(container instanceof ExchangeContainer)) {
         if (!(container instanceof OrgContainer)) {
            container = WTContainerHelper.service.getOrgContainer(container);
         }

         Role role = (Role)DynamicEnumerationHelper.getEnumeratedType(container, Role.class.getName(), WTContainerHelper.THIS_ORG_NAME);
         if (role == null) {
            role = Role.toRole(WTContainerHelper.THIS_ORG_NAME);
         }

         this.findGroupUsingRolePrincipalMap(groups, container, role, namePatterns, wildcard);
      }

   }

   /**
    * Adds each creators group of the org container, then the group mapped to the PROGRAM CREATOR
    * role when the container is an org container and such a map exists. The name patterns apply to
    * both.
    */
   private void addCreatorsGroups(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      if (!(container instanceof ExchangeContainer)) {
         if (!(container instanceof OrgContainer)) {
            container = WTContainerHelper.service.getOrgContainer(container);
         }

         WTGroup[] creatorGroups = this.getCreatorGroups(container);
         int count = creatorGroups.length;

         for(int i = 0; i < count; ++i) {
            if (namePatterns == null) {
               groups.add(creatorGroups[i]);
            } else if (this.findGroupByName(namePatterns, creatorGroups[i], wildcard)) {
               groups.add(creatorGroups[i]);
            }
         }

         WTGroup programCreators = null;
         String programCreatorRole = "PROGRAM CREATOR";
         OrgContainer orgContainer;
         if (container instanceof OrgContainer) {
            orgContainer = (OrgContainer)container;
            QueryResult result = TeamHelper.service.findRolePrincipalMap(Role.toRole(programCreatorRole), null, orgContainer);
            if (result.hasMoreElements()) {
               RolePrincipalMap map = (RolePrincipalMap)result.nextElement();
               programCreators = (WTGroup)map.getPrincipalParticipant().getPrincipal();
            }

            if (programCreators != null) {
               if (namePatterns == null) {
                  groups.add(programCreators);
               } else if (this.findGroupByName(namePatterns, programCreators, wildcard)) {
                  groups.add(programCreators);
               }
            }
         }
      }

   }

   /**
    * Adds the org container's administrators group. The exchange adds nothing, and another
    * container uses its org container.
    */
   private void addOrgAdmin(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      if (!(container instanceof ExchangeContainer)) {
         if (!(container instanceof OrgContainer)) {
            container = WTContainerHelper.service.getOrgContainer(container);
         }

         WTGroup administrators = container.getAdministrators();
         if (namePatterns == null) {
            groups.add(administrators);
         } else if (this.findGroupByName(namePatterns, administrators, wildcard)) {
            groups.add(administrators);
         }
      }

   }

   /**
    * The array is sized to all links. Links without a group leave the trailing slots null, because
    * index advances only when a group is found.
    */
   private WTGroup[] getCreatorGroups(WTContainer container) throws WTException {
      CreatorsMap creatorsMap = this.getCreatorsMap((OrgContainer)container);
      WTGroup[] creatorGroups = new WTGroup[creatorsMap.values().size()];
      int index = 0;
      Iterator links = creatorsMap.values().iterator();

      while(links.hasNext()) {
         CreatorsLink link = (CreatorsLink)links.next();
         if (link.getRoleAObjectRef() != null && link.getRoleAObjectRef().getKey() != null) {
            WTGroup group = (WTGroup)OrganizationServicesHelper.manager.getPrincipal((ObjectIdentifier)link.getRoleAObjectRef().getKey());
            creatorGroups[index++] = group;
         }
      }

      return creatorGroups;
   }

   private void addRoleGroups(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      // Adds the team's role groups that the name patterns accept.
      Enumeration teamGroups = ContainerTeamHelper.service.findContainerTeamGroups((ContainerTeamManaged)container, "roleGroups");

      while(teamGroups.hasMoreElements()) {
         WTGroup group = (WTGroup)teamGroups.nextElement();
         if (namePatterns == null) {
            groups.add(group);
         } else if (this.findGroupByName(namePatterns, group, wildcard)) {
            groups.add(group);
         }
      }

   }

   /**
    * Throws when the org has no shared team creator group, rather than adding nothing.
    */
   private void addSharedTeamCreator(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      WTGroup group = ContainerTeamHelper.service.findSharedTeamCreatorGroup((OrgContainer)container);
      if (group == null) {
         String message = WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.GROUP_NOT_FOUND, new Object[]{"Shared Team Creator"});
         throw new WTException(message);
      } else if (namePatterns == null) {
         groups.add(group);
      } else if (this.findGroupByName(namePatterns, group, wildcard)) {
         groups.add(group);
      }

   }

   /**
    * A team-managed container without a shared team adds nothing. With a shared team, its admin
    * role group is added, and a missing admin group is reported as an error.
    */
   private void addSharedTeamManager(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      Role adminRole = WTContainerHelper.getAdminRole(ContainerTeam.class);
      ContainerTeamReference sharedTeamRef = ((ContainerTeamManaged)container).getSharedTeamReference();
      if (sharedTeamRef == null) {
         return;
      }

      ContainerTeam sharedTeam = (ContainerTeam)sharedTeamRef.getObject();
      WTGroup group = ContainerTeamHelper.service.findContainerTeamGroup(sharedTeam, "roleGroups", adminRole.toString());
      if (group == null) {
         String message = WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.GROUP_NOT_FOUND, new Object[]{adminRole.getDisplay()});
         throw new WTException(message);
      } else if (namePatterns == null) {
         groups.add(group);
      } else if (this.findGroupByName(namePatterns, group, wildcard)) {
         groups.add(group);
      }

   }

   private void addTeamMembersGroup(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      // The team members group is looked up by type and name within the container's team.
      WTGroup group = ContainerTeamHelper.service.findContainerTeamGroup((ContainerTeamManaged)container, "teamMembers", "teamMembers");
      if (namePatterns == null) {
         groups.add(group);
      } else if (this.findGroupByName(namePatterns, group, wildcard)) {
         groups.add(group);
      }

   }

   /**
    * Reads the shared team name stored in the method context under sharedTeamName. Without it, or
    * when the org has no team of that name, nothing is added. For orgs and roleGroups the group is
    * found by name alone, and for other types by type and name.
    */
   private void addSharedTeamGroup(WTContainer container, String groupType, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      WTGroup group = null;
      String sharedTeamName = (String)MethodContext.getContext().get("sharedTeamName");
      if (sharedTeamName != null) {
         ContainerTeam sharedTeam = ContainerTeamHelper.service.getSharedTeamByName((OrgContainer)container, sharedTeamName);
         if (sharedTeam != null) {
            if (groupType.equalsIgnoreCase("orgs") || groupType.equalsIgnoreCase("roleGroups")) {
               group = ContainerTeamHelper.service.findContainerTeamGroup(sharedTeam, (String)null, groupType);
            } else {
               group = ContainerTeamHelper.service.findContainerTeamGroup(sharedTeam, groupType, groupType);
            }
         }
      }

      if (group != null) {
         groups.add(group);
      }

   }

   private void addNFTCreator(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      // Adds the group only when InstalledProperties reports that module installed, and only if
      // the org actually has such a group.
      if (InstalledProperties.isInstalled("Windchill.PDMLink")) {
         WTGroup group = ContainerTeamHelper.service.findNFTCreatorGroup((OrgContainer)container);
         if (group != null) {
            if (namePatterns == null) {
               groups.add(group);
            } else if (this.findGroupByName(namePatterns, group, wildcard)) {
               groups.add(group);
            }
         }
      }

   }

   private void addOrgGroups(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      // A null enumeration means the team has no orgs groups, and nothing is added.
      Enumeration teamGroups = ContainerTeamHelper.service.findContainerTeamGroups((ContainerTeamManaged)container, "orgs");
      if (teamGroups == null) {
         return;
      }

      while(teamGroups.hasMoreElements()) {
         WTGroup group = (WTGroup)teamGroups.nextElement();
         if (namePatterns == null) {
            groups.add(group);
         } else if (this.findGroupByName(namePatterns, group, wildcard)) {
            groups.add(group);
         }
      }

   }

   private void addGuestGroup(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      // The guest group is looked up by type and name within the container's team.
      WTGroup group = ContainerTeamHelper.service.findContainerTeamGroup((ContainerTeamManaged)container, "GUEST", "GUEST");
      if (namePatterns == null) {
         groups.add(group);
      } else if (this.findGroupByName(namePatterns, group, wildcard)) {
         groups.add(group);
      }

   }

   private void addInvitedGroup(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      // The invited group is looked up by type and name within the container's team.
      WTGroup group = ContainerTeamHelper.service.findContainerTeamGroup((ContainerTeamManaged)container, "INVITED", "INVITED");
      if (namePatterns == null) {
         groups.add(group);
      } else if (this.findGroupByName(namePatterns, group, wildcard)) {
         groups.add(group);
      }

   }

   /**
    * Enabled groups are searched before disabled ones, and names match ignoring case, so an
    * enabled group wins over a disabled one of the same name.
    */
   private WTGroup findProfileGroup(String name, WTContainer container) throws WTException {
      Map profileGroups = this.getProfileGroups(container);
      Enumeration groups = (Enumeration)profileGroups.get(new Boolean(true));
      if (groups != null) {
         while(groups.hasMoreElements()) {
            WTGroup group = (WTGroup)groups.nextElement();
            if (name.equalsIgnoreCase(group.getName())) {
               return group;
            }
         }
      }

      groups = (Enumeration)profileGroups.get(new Boolean(false));
      if (groups != null) {
         while(groups.hasMoreElements()) {
            WTGroup group = (WTGroup)groups.nextElement();
            if (name.equalsIgnoreCase(group.getName())) {
               return group;
            }
         }
      }

      return null;
   }

   /**
    * Joins membership links to role principal maps whose participant is the link's group and whose
    * role is PROFILE_GROUPS, selecting each member's id and class name. No container is specified,
    * so the map covers every enabled profile group in the system.
    */
   private HashMap<ObjectIdentifier, WTPrincipal> getMembersOfProfileGroups() throws QueryException, WTException {
      QuerySpec spec = new QuerySpec();
      spec.setAdvancedQueryEnabled(true);
      int membershipIndex = spec.appendClassList(MembershipLink.class, false);
      int roleMapIndex = spec.appendClassList(RolePrincipalMap.class, false);
      spec.appendSelectAttribute("roleBObjectRef.key.id", membershipIndex, false);
      spec.appendSelectAttribute("roleBObjectRef.key.classname", membershipIndex, false);
      ClassAttribute groupId = new ClassAttribute(MembershipLink.class, "roleAObjectRef.key.id");
      ClassAttribute participantId = new ClassAttribute(RolePrincipalMap.class, "principalParticipant.key.id");
      spec.appendWhere(new SearchCondition(groupId, "=", participantId), new int[]{membershipIndex, roleMapIndex});
      spec.appendAnd();
      spec.appendWhere(new SearchCondition(RolePrincipalMap.class, "role", "=", WTContainerHelper.PROFILE_GROUPS, true), new int[]{roleMapIndex});
      QueryResult result = PersistenceServerHelper.manager.query(spec);
      return this.getMembersFromQueryResult(result);
   }

   /**
    * The disabled counterpart, written as an IN subselect over the participant ids of maps with
    * the DISABLED_PROFILE_GROUPS role.
    */
   private HashMap<ObjectIdentifier, WTPrincipal> getMembersOfDisabledProfileGroups() throws QueryException, WTException {
      QuerySpec spec = new QuerySpec();
      int membershipIndex = spec.appendClassList(MembershipLink.class, false);
      spec.appendSelectAttribute("roleBObjectRef.key.id", membershipIndex, false);
      spec.appendSelectAttribute("roleBObjectRef.key.classname", membershipIndex, false);
      QuerySpec subSpec = new QuerySpec();
      int roleMapIndex = subSpec.appendClassList(RolePrincipalMap.class, false);
      subSpec.appendSelectAttribute("principalParticipant.key.id", roleMapIndex, false);
      subSpec.appendWhere(new SearchCondition(RolePrincipalMap.class, "role", "=", WTContainerHelper.DISABLED_PROFILE_GROUPS, true), new int[]{roleMapIndex});
      spec.appendWhere(new SearchCondition(new ClassAttribute(MembershipLink.class, "roleAObjectRef.key.id"), "IN", new SubSelectExpression(subSpec)), membershipIndex);
      spec.setAdvancedQueryEnabled(true);
      QueryResult result = PersistenceServerHelper.manager.query(spec);
      return this.getMembersFromQueryResult(result);
   }

   /**
    * Each row holds the member id as a BigDecimal in slot 0 and its class name in slot 1. These
    * are swapped into raw oid pairs, inflated in one find and keyed by object identifier. A null
    * or empty result gives an empty map.
    */
   private HashMap<ObjectIdentifier, WTPrincipal> getMembersFromQueryResult(QueryResult result) throws WTException {
      if (result != null && result.size() >= 1) {
         int size = result.size();
         Object[] rawOids = new Object[size];

         for(int i = 0; i < size; ++i) {
            Object[] row = (Object[])result.nextElement();
            rawOids[i] = new Object[]{(String)row[1], ((BigDecimal)row[0]).longValue()};
         }

         InflateSpec inflateSpec;
         try {
            inflateSpec = new InflateSpec(new RawOidHolderArray(rawOids));
         } catch (WTPropertyVetoException e) {
            throw new WTException(e);
         }

         QueryResult principals = PersistenceHelper.manager.find(inflateSpec);
         HashMap members = new HashMap(principals.size());

         for(int i = 0; i < principals.size(); ++i) {
            WTPrincipal principal = (WTPrincipal)principals.nextElement();
            members.put(PersistenceHelper.getObjectIdentifier(principal), principal);
         }

         return members;
      } else {
         return new HashMap();
      }
   }

   /**
    * A null group never matches, and null patterns match anything. Exact mode compares the name
    * with the first pattern, ignoring case. Wildcard mode tries each non-null pattern with isMatch
    * and stops at the first hit.
    */
   private boolean findGroupByName(String[] namePatterns, WTGroup group, boolean wildcard) {
      if (group == null) {
         return false;
      } else if (namePatterns == null) {
         return true;
      } else if (!wildcard) {
         return group.getName().toLowerCase().equalsIgnoreCase(namePatterns[0]);
      } else {
         boolean matched = false;

         for(int i = 0; i < namePatterns.length; ++i) {
            String groupName = group.getName().toLowerCase();
            if (namePatterns[i] != null) {
               matched = this.isMatch(groupName, namePatterns[i]);
               if (matched) {
                  return true;
               }
            }
         }

         return matched;
      }
   }

   private static List getExcludedList(Collection resultClasses) throws WTException {
      ArrayList excluded = new ArrayList(4);
      ClassInfo[] descendentInfos = WTIntrospector.getClassInfo(ContainerTeamManaged.class).getDescendentInfos();

      ClassInfo info;
      for(int i = 0; i < descendentInfos.length; ++i) {
         info = descendentInfos[i];
         if (info.isConcrete() && info.isPersistable()) {
            excluded.add(info.getConcreteClass());
         }
      }

      Iterator iterator = resultClasses.iterator();

      while(iterator.hasNext()) {
         Class resultClass = (Class)iterator.next();
         if (ContainerTeamManaged.class.isAssignableFrom(resultClass)) {
            excluded.remove(resultClass);
         }
      }

      return excluded;
   }

   /**
    * The unsynchronized null check keeps the usual path free of locking. createProfileGroupsCache
    * checks again under the class lock, so only one cache is created.
    */
   protected static ProfileGroupsCache getProfileGroupsCache() {
      if (profileGroupsCache == null) {
         createProfileGroupsCache();
      }

      return profileGroupsCache;
   }

   private static synchronized void createProfileGroupsCache() {
      if (profileGroupsCache == null) {
         try {
            profileGroupsCache = new ProfileGroupsCache();
         } catch (RemoteException e) {
            throw new MethodServerException("Unable to create ProfileGroupsCache", e);
         }
      }

   }

   /**
    * Each user's entry is removed by object identifier. The next getProfileGroupsForUser call for
    * that user rebuilds it from the database.
    */
   private void removeUsersFromProfileGroupsCache(Enumeration users) throws WTException {
      while(users.hasMoreElements()) {
         WTUser user = (WTUser)users.nextElement();
         if (DEBUG && DebugProperties.isReport(this)) {
            LOG.report("\t removed: " + PersistenceHelper.getObjectIdentifier(user));
         }

         getProfileGroupsCache().remove(PersistenceHelper.getObjectIdentifier(user));
      }

   }

   /**
    * Copies both sets into new HashSets and turns a missing key into an empty set, so the result
    * always has TRUE and FALSE keys.
    */
   private Map clone(Map profileGroups) {
      HashMap copy = new HashMap(3);
      Set enabled = (Set)profileGroups.get(new Boolean(true));
      Set disabled = (Set)profileGroups.get(new Boolean(false));
      HashSet enabledCopy = new HashSet();
      if (enabled != null) {
         enabledCopy.addAll(enabled);
      }

      HashSet disabledCopy = new HashSet();
      if (disabled != null) {
         disabledCopy.addAll(disabled);
      }

      copy.put(new Boolean(true), enabledCopy);
      copy.put(new Boolean(false), disabledCopy);
      return copy;
   }

   /**
    * Adds each internal group stored in the org container except INVITED, orgs, roleGroups and the
    * two profile container groups. The query returns ids only, and each group is then loaded
    * through its principal reference.
    */
   private void addAllOrgGroups(WTContainer container, HashSet groups, String[] namePatterns, boolean wildcard) throws WTException {
      if (!(container instanceof ExchangeContainer)) {
         if (!(container instanceof OrgContainer)) {
            container = WTContainerHelper.service.getOrgContainer(container);
         }

         QuerySpec spec = new QuerySpec();
         int groupIndex = spec.appendClassList(WTGroup.class, false);
         spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", groupIndex, false);
         spec.appendWhere(new SearchCondition(WTGroup.class, "internal", "TRUE"), new int[]{groupIndex});
         spec.appendAnd();
         spec.appendWhere(new SearchCondition(WTGroup.class, "containerReference.key.id", "=", PersistenceHelper.getObjectIdentifier(container).getId()), new int[]{groupIndex});
         QueryResult result = PersistenceHelper.manager.find(spec);

         while(result.hasMoreElements()) {
            Object[] row = (Object[])result.nextElement();
            long groupId = ((BigDecimal)row[0]).longValue();
            WTPrincipalReference groupRef = WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(WTGroup.class, groupId));
            WTGroup group = (WTGroup)groupRef.getPrincipal();
            if (!group.getName().equals("INVITED") && !group.getName().equals("orgs") && !group.getName().equals("roleGroups") && !group.getName().equals(WTContainerHelper.PROFILE_GROUPS) && !group.getName().equals(WTContainerHelper.DISABLED_PROFILE_GROUPS)) {
               if (namePatterns == null) {
                  groups.add(group);
               } else if (this.findGroupByName(namePatterns, group, wildcard)) {
                  groups.add(group);
               }
            }
         }
      }

   }

   // Case-insensitive match where '*' matches any sequence and '?' any single character
   private boolean isMatch(String text, String pattern) {
      // Matching ignores case. '*' matches any run of characters and '?' matches one. Example:
      // engineers against eng* matches e, n and g, then finds '*' as the last pattern character
      // and returns true. eng against e?g matches. ab against a fails when the pattern runs out at
      // b.
      int patternIndex = 0;

      int textIndex;
      for(textIndex = 0; textIndex < text.length(); ++textIndex) {
         if (patternIndex >= pattern.length()) {
            return false;
         }

         char patternChar = pattern.charAt(patternIndex);
         char textChar = text.charAt(textIndex);
         switch (patternChar) {
            // A trailing '*' accepts the rest of the text. A '*' elsewhere tries the rest of the
            // pattern recursively against each remaining suffix of the text, and fails if none
            // fits.
            case '*':
               if (patternIndex >= pattern.length() - 1) {
                  return true;
               }

               for(int i = textIndex; i < text.length(); ++i) {
                  if (this.isMatch(text.substring(i), pattern.substring(patternIndex + 1))) {
                     return true;
                  }
               }

               return false;
            // '?' consumes one text character without comparing it.
            case '?':
               ++patternIndex;
               break;
            default:
               // Characters are compared as one-character strings with compareToIgnoreCase.
               String textString = "" + textChar;
               String patternString = "" + patternChar;
               if (textString.compareToIgnoreCase(patternString) != 0) {
                  return false;
               }

               ++patternIndex;
         }
      }

      // Once the text is used up, trailing '*' characters are skipped. The match holds only if
      // this reaches the end of the pattern, so eng matches eng** but not engx.
      for(textIndex = patternIndex; textIndex < pattern.length() && pattern.charAt(textIndex) == '*'; ++textIndex) {
      }

      if (textIndex == pattern.length()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Groups objects by runtime class name. For each type it walks from the container up through
    * its ancestors, as isFiltered does for one object. At each level, links for unresolved objects
    * fix their result and remove them, so the nearest level wins, and the walk stops once a type
    * has nothing left. Objects still unresolved are mapped to FALSE.
    */
   public HashMap<WTContainedFilterable, Boolean> filterObjects(HashSet<WTContainedFilterable> filterables, WTContainer container) throws WTException {
      HashMap results = new HashMap();
      HashMap byType = new HashMap();
      Iterator iterator = filterables.iterator();

      while(true) {
         while(iterator.hasNext()) {
            WTContainedFilterable filterable = (WTContainedFilterable)iterator.next();
            String typeName = filterable.getClass().getName();
            if (byType.containsKey(typeName)) {
               ((HashSet)byType.get(typeName)).add(filterable);
            } else {
               HashSet typeSet = new HashSet();
               typeSet.add(filterable);
               byType.put(typeName, typeSet);
            }
         }

         iterator = byType.keySet().iterator();

         while(iterator.hasNext()) {
            String typeName = (String)iterator.next();
            ContainerIterator ancestors = WTContainerHelper.getAncestors(container.getContainerReference());
            WTContainer current = container;

            while(current != null) {
               QueryResult filterResult = this.getContainerFilterForType(typeName, current);
               if (filterResult.hasMoreElements()) {
                  Object[] filterRow = (Object[])filterResult.nextElement();
                  WTContainerFilter filter = (WTContainerFilter)filterRow[0];
                  HashSet remaining = (HashSet)byType.get(typeName);
                  QueryResult linkResult = this.getContainerFilterLink(remaining, filter);

                  while(linkResult.hasMoreElements()) {
                     Object[] linkRow = (Object[])linkResult.nextElement();
                     ContainerFilterLink link = (ContainerFilterLink)linkRow[0];
                     boolean filtered = link.isFiltered();
                     WTContainedFilterable linked = (WTContainedFilterable)link.getRoleBObject();
                     // Objects already resolved at a nearer container are no longer in remaining,
                     // so links found for them higher up are ignored.
                     if (remaining.contains(linked)) {
                        results.put(linked, filtered);
                        remaining.remove(linked);
                     }
                  }

                  if (remaining.isEmpty()) {
                     break;
                  }
               }

               current = ancestors.hasNext() ? ancestors.nextContainer() : null;
            }

            // Objects without a filter link anywhere in the hierarchy are not filtered
            if (!((HashSet)byType.get(typeName)).isEmpty()) {
               // Whatever is left in the type's working set found no link in any container.
               Iterator unfiltered = ((HashSet)byType.get(typeName)).iterator();

               while(unfiltered.hasNext()) {
                  Object filterable = unfiltered.next();
                  results.put((WTContainedFilterable)filterable, Boolean.FALSE);
               }
            }
         }

         return results;
      }
   }

   static {
      // The static initializer also reads the two debug and domain switches from local properties.
      // Any failure here stops the class from loading.
      IS_ADMINISTRATOR_CONTEXT_KEY = new Object();
      CREATE_PERMISSION = new Vector(1);
      CREATE_PERMISSION.add(AccessPermission.CREATE);
      READ_PERMISSION = new Vector(1);
      READ_PERMISSION.add(AccessPermission.READ);
      profileGroupsCache = null;

      try {
         // Both switches default to false when their property is absent.
         WTProperties properties = WTProperties.getLocalProperties();
         DEBUG_FILTERABLE_FILTERING = properties.getProperty("wt.inf.container.debugFilterableFiltering", false);
         PRE_X10_APP_CONTEXT_DOMAIN = properties.getProperty("wt.inf.container.preX10AppContextDomain", false);
         DOMAIN_ID = "domainRef.key.id";
      } catch (Exception e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * Key for the isAdministrator cache. The hash ignores lookup but equals includes it, so equal
    * keys still have equal hashes. The mutable isAdministrator field holds the cached answer and
    * takes no part in equality.
    */
   private static final class IsAdministratorKey {
      final WTContainerRef containerRef;
      final WTPrincipal user;
      final boolean lookup;
      boolean isAdministrator;

      public int hashCode() {
         return this.containerRef.hashCode() ^ this.user.hashCode();
      }

      public boolean equals(Object other) {
         if (other == this) {
            return true;
         } else if (!(other instanceof IsAdministratorKey)) {
            return false;
         } else {
            IsAdministratorKey key = (IsAdministratorKey)other;
            return this.containerRef.equals(key.containerRef) && this.user.equals(key.user) && this.lookup == key.lookup;
         }
      }

      IsAdministratorKey(WTContainerRef containerRef, WTPrincipal user, boolean lookup) {
         this.containerRef = containerRef;
         this.user = user;
         this.lookup = lookup;
      }
   }

   /**
    * Result of getUnusedDomainInfo: the chosen name and the attempt number that produced it, where
    * 0 means the plain name was free.
    */
   private static final class DomainInfo {
      private static final int domainNameUpperLimit;
      protected final int attempts;
      protected final String domainName;

      protected DomainInfo(String domainName, int attempts) {
         this.domainName = domainName;
         this.attempts = attempts;
      }

      public String toString() {
         StringBuffer buffer = new StringBuffer(150);
         buffer.append(StandardWTContainerService.CLASSNAME).append(".DomainInfo [name=\"").append(this.domainName).append("\" attempts=\"").append(this.attempts).append("\"]");
         return buffer.toString();
      }

      static {
         try {
            // Subtracts five plus the number of digits in the maximum attempt count from the name
            // property's upper limit, leaving room for the bracketed suffix. Example: a limit of
            // 200 with a maximum of 99 attempts gives 200 - 5 - 2 = 193.
            domainNameUpperLimit = (Integer)WTIntrospector.getClassInfo(AdministrativeDomain.class).getPropertyDescriptor("name").getValue("UpperLimit") - 5 - String.valueOf(WTContainerServerHelper.MAX_DOMAIN_CREATION_ATTEMPTS).length();
         } catch (WTException e) {
            throw new ExceptionInInitializerError(e);
         }
      }
   }

   /**
    * Holds the class names of all concrete template types, found once when the class loads, and
    * writes a READ rule for each of them.
    */
   public static final class TemplateTypes {
      private static final String[] types = bufferTypes();

      private static final String[] bufferTypes() {
         try {
            ClassInfo templateInfo = WTIntrospector.getClassInfo(WTContainerTemplate.class);
            ArrayList typeNames = new ArrayList(1);
            bufferConcreteDescendents(templateInfo, typeNames);
            return (String[])typeNames.toArray(new String[typeNames.size()]);
         } catch (WTException e) {
            throw new ExceptionInInitializerError(e);
         }
      }

      /**
       * The recursion stops at the first concrete class on each branch. A concrete class is added
       * and its subclasses are not visited, while abstract classes and interfaces are searched
       * further.
       */
      private static final void bufferConcreteDescendents(ClassInfo info, Collection typeNames) throws WTException {
         ClassInfo[] descendentInfos = info.getDirectDescendentInfos();

         for(int i = 0; i < descendentInfos.length; ++i) {
            Class businessClass = descendentInfos[i].getBusinessClass();
            int modifiers = businessClass.getModifiers();
            if (!Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)) {
               typeNames.add(businessClass.getName());
            } else {
               bufferConcreteDescendents(descendentInfos[i], typeNames);
            }
         }

      }

      /**
       * Grants the principal READ on each template type in the given domain, one rule per type.
       */
      public static final void saveRules(AdminDomainRef domainRef, WTPrincipalReference principalRef) throws WTException {
         for(int i = 0; i < types.length; ++i) {
            WTContainerServerHelper.saveAccessControlRule(domainRef, types[i], null, principalRef, true, StandardWTContainerService.READ_PERMISSION);
         }

      }
   }
}
