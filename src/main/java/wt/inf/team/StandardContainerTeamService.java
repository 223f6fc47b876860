package wt.inf.team;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.template.ContainerTemplateHelper;
import wt.inf.template.ContainerTemplateServerHelper;
import wt.inf.template.DefaultWTContainerTemplate;
import wt.inf.template.creator.CreatorConstants;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.project.Role;
import wt.queue.ProcessingQueue;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamCategory;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.fc.collections.WTList;
import wt.identity.IdentityFactory;
import wt.inf.container.DirectoryHelperSvr;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import wt.events.summary.CompleteSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainer;
import wt.org.StandardOrganizationServicesManager;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NullTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.team.RolePrincipalLink;
import wt.team.RolePrincipalMap;
import wt.util.WTMessage;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfState;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import wt.fc.ObjectReference;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.ContainerSpec;
import wt.org.MembershipLink;
import wt.pds.OidHolder;
import wt.pds.StatementSpec;
import java.util.ListIterator;
import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.session.SessionContext;
import wt.team.TeamHelper;
import java.util.HashMap;
import wt.fc.WTObject;
import wt.folder.Cabinet;
import wt.org.UserNotFoundException;
import wt.services.ManagerException;
import wt.services.ManagerServiceFactory;
import java.sql.Timestamp;
import wt.admin.AdministrativeDomainHelper;
import wt.events.KeyedEvent;
import wt.fc.IdentityServiceEvent;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteManagerEvent;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderServiceEvent;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.library.WTLibrary;
import wt.org.OrganizationServicesEvent;
import wt.pdmlink.PDMLinkProduct;
import wt.queue.ScheduleQueue;
import wt.sandbox.SandboxServiceCheckoutEvent;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.delete.DeleteHelper;
import wt.folder.SubFolder;
import wt.inf.container.RestrictToOrgAccessController;
import wt.inf.container.WTContainedIdentified;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.part.WTPart;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.ManagedBaseline;
import wt.access.WTAclEntry;
import wt.pom.ObjectIsStaleException;
import wt.pom.TransactionListener;
import wt.pom.UniquenessException;
import wt.queue.QueueHelper;
import wt.queue.StandardQueueService;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.pds.StandardACProcessor;
import wt.query.SubSelectExpression;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StatusInfo;
import wt.queue.WtQueue;
import wt.util.WTContext;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import wt.htmlutil.TemplateName;
import wt.notify.NotificationHelper;
import wt.notify.TemplateEmailNotification;
import wt.notify.WTDistributionList;
import wt.fc.IdentityHelper;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.org.DirectoryContextProvider;
import wt.org.DirectoryInfrastructureNode;
import wt.org.DirectorySubtree;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfTransition;
import java.rmi.RemoteException;
import wt.method.MethodServerException;

/**
 * This is the implementation of the service defined in ContainerTeamService.java.
 * They contain the bulk of the logic used for implementing the container team.
 */
public class StandardContainerTeamService
        extends StandardManager
        implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {
    // the resource file with the ERROR messages
    private static final String RESOURCE = "wt.inf.team.teamResource";
    private static final String CLASSNAME = StandardContainerTeamService.class.getName();

    public static StandardContainerTeamService service;

    private static final String RECOMPUTE_MEMBERSHIP_QUEUE_NAME = "CtmdRecomputeMembershipQueue";
    private ProcessingQueue ctmdRecomputeMembershipQueue;
    private static boolean USE_RECOMPUTE_QUEUE;
    private static final int RECOMPUTE_QUEUE_INTERVAL;
    private static final String PERIODIC_RECOMPUTE_METHOD = "recomputeAllCtmedObjects";
    private static final String PROCESS_REFRESHGROUPS_METHOD = "processRefreshGroups";
    private static final String SCHEDULE_QUEUE_NAME = "CtScheduleQueue";
    private static final boolean USE_SCHEDULED_RECOMPUTE;
    private static final int RECOMPUTE_MEMBERSHIP_QUEUE_DAY;
    private static final String RECOMPUTE_MEMBERSHIP_QUEUE_TIME;

    private static enum addOrRemove {ADD, REMOVE};

    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;
    private static final String SHARED_TEAM_TEMPLATE_NAME = "Default Shared Team";
    private static String GUEST_GROUP_DELETED = "GUEST_GROUP_DELETED";
    private static final boolean QUEUE_REPLACE_MEMBER_EVENT;
    private static Long RECOMPUTE_QUEUE_ENTRY_TTL;
    private static RecomputeQueueCache recomputeQueueCache;
    private static final boolean VERBOSE;
    private static final boolean VERBOSE_QUEUE_INIT;
    private static final boolean PERFORMANCE_VERBOSE;
    private static final String SERVICE_NAME = "ContainerTeamService";
    private static final String DEFAULT_SENDER_EMAIL;

    /**
     * This set holds only AccessPermission.ALL. ALL_PERMISSION_SET below is filled from
     * CreatorConstants.ALL_PERM instead.
     */
    private static final AccessPermissionSet ALL_PERMISSION = new AccessPermissionSet(AccessPermission.ALL);
    private static final AccessPermissionSet ALL_PERMISSION_SET = new AccessPermissionSet();
    private static final AccessPermissionSet READ_PERMISSION_SET = new AccessPermissionSet();
    private static final AccessPermissionSet READ_MODIFY_PERMISSION_SET = new AccessPermissionSet();
    private static final AccessPermissionSet ADMIN_PERMISSION_SET = new AccessPermissionSet();
    private static final AccessPermissionSet MODIFY_PERMISSION_SET = new AccessPermissionSet();
    private static final boolean WTUSERS_USE_ACCESSPOLICYRULES;
    private static final boolean ON_DEMAND;
    private static final boolean USE_ALL_GROUP;
    private static final AccessPermissionSet READ_PERMISSION  = new AccessPermissionSet(AccessPermission.READ);
    public static final Object FORCE_USER_REMOVE = "forceUserRemove";
    public static final Object RUNNING_REPLACEUSER = "running_replaceUser";
    /**
     * This marker is a fresh Object, so it can match only by identity, never by value.
     */
    public static final Object SEND_SHARED_INVITATIONS = new Object();
    private static final boolean CREATE_DEFAULT_CREATOR_FULL_ACCESS;
    private static final boolean SEND_EMAIL_TO_OWNER;
    private static final int DELETE_ACL_CHUNK_SIZE = 100;
    private static final boolean SEND_INVITATION_EMAIL;
    private static final String RECOMPUTE_GROUP = "RECOMPUTE_GROUP";
    private static final String ROLE_CLASSNAME = Role.class.getName();
    private static final String REFRESH_GROUPS_QUEUE_TIME;
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
    private static final Logger LOGGER_PERFORMANCE = LogR.getLogger(CLASSNAME + ".performance");
    private static final Logger LOGGER_QUEUE = LogR.getLogger(CLASSNAME + ".queue");
    private static final boolean USE_SCHEDULED_REFRESH_GROUPS;
    private static final String SHARED_TEAM_DELETION = "SHARED_TEAM_DELETION";

    static {
        try {
            final WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.inf.team.verbose", false);
            VERBOSE_QUEUE_INIT = localProperties.getProperty("wt.inf.team.queueInit", false);
            PERFORMANCE_VERBOSE = localProperties.getProperty("wt.inf.team.performanceVerbose", false);

            // This sender address is used only when the notification sender property is absent.
            DEFAULT_SENDER_EMAIL = localProperties.getProperty("wt.notify.notificationSenderEmail",
                    "SystemAdministrator@mail.example");
            USE_RECOMPUTE_QUEUE = localProperties.getProperty("wt.inf.team.useRecomputeQueue", true);
            RECOMPUTE_QUEUE_INTERVAL = localProperties
                    .getProperty("wt.inf.team.defaultRecomputeMembershipQueueInterval", 60);
            USE_SCHEDULED_RECOMPUTE = localProperties.getProperty("wt.inf.team.useScheduledRecompute", false);
            USE_SCHEDULED_REFRESH_GROUPS = localProperties.getProperty("wt.inf.team.useScheduledRefreshGroups",
                    false);
            RECOMPUTE_MEMBERSHIP_QUEUE_TIME = localProperties
                    .getProperty("wt.inf.team.recomputeMembershipWeeklyQueueTime", "01:00:AM");
            RECOMPUTE_MEMBERSHIP_QUEUE_DAY = localProperties.getProperty("wt.inf.team.recomputeMembershipDayOfWeek",
                    1);

            REFRESH_GROUPS_QUEUE_TIME = localProperties.getProperty("wt.inf.team.refreshGroupsDailyQueueTime",
                    "1:00:AM");
            WTUSERS_USE_ACCESSPOLICYRULES = localProperties.getProperty("wt.inf.team.wtusersUseAccessPolicyRules",
                    false);

            USE_ALL_GROUP = localProperties.getProperty("wt.inf.team.useAllGroupForAdHocs", false);
            ON_DEMAND = localProperties.getProperty("wt.inf.container.onDemand", false);

            CREATE_DEFAULT_CREATOR_FULL_ACCESS = localProperties.getProperty("wt.inf.team.autoAddCreatorFullAccess", true);

            QUEUE_REPLACE_MEMBER_EVENT = localProperties.getProperty("wt.inf.team.queueReplaceMemberEvent", false);

            // The permission sets are static and shared by all callers. They are filled once, at
            // class load, from the CreatorConstants arrays.
            for ( AccessPermission ap : CreatorConstants.ALL_PERM )
                ALL_PERMISSION_SET.add(ap);

            for ( AccessPermission ap : CreatorConstants.READ_PERM )
                READ_PERMISSION_SET.add(ap);

            for ( AccessPermission ap : CreatorConstants.READ_MODIFY_PERM )
                READ_MODIFY_PERMISSION_SET.add(ap);

            for ( AccessPermission ap : CreatorConstants.ADMIN_PERM )
                ADMIN_PERMISSION_SET.add(ap);

            for ( AccessPermission ap : CreatorConstants.MODIFY_PERM )
                MODIFY_PERMISSION_SET.add(ap);

            RECOMPUTE_QUEUE_ENTRY_TTL = Long.parseLong(localProperties.getProperty("wt.inf.team.recomputeuQueueEntryTTL.inMinutes", "180"));
            // The property is in minutes and is converted to milliseconds here; with the default
            // of 180 this gives 180 * 60 * 1000 = 10,800,000 ms.
            RECOMPUTE_QUEUE_ENTRY_TTL = RECOMPUTE_QUEUE_ENTRY_TTL * 60 * 1000L; // in mili-seconds

            SEND_EMAIL_TO_OWNER =  localProperties.getProperty("wt.inf.team.sendEmailToOwner", false);
            SEND_INVITATION_EMAIL = localProperties.getProperty("wt.inf.team.sendInvitationEmail", true);

            // Each logger is raised to DEBUG only if it is not already at debug level. The
            // performance logger is raised when either the performance or the general verbose flag
            // is set.
            if (VERBOSE && !LOGGER.isDebugEnabled()) {
                LOGGER.setLevel(Level.DEBUG);
            }

            if (VERBOSE_QUEUE_INIT && !LOGGER_QUEUE.isDebugEnabled()) {
                LOGGER_QUEUE.setLevel(Level.DEBUG);
            }

            if (PERFORMANCE_VERBOSE || VERBOSE) {
                if (!LOGGER_PERFORMANCE.isDebugEnabled()) {
                    LOGGER_PERFORMANCE.setLevel(Level.DEBUG);
                }
            }

        } catch (Throwable t) {
            LOGGER.error(SERVICE_NAME + ": Error reading wt.inf.team.* properties ");
            t.printStackTrace(System.err);
            // Any failure while reading the properties is rethrown as an
            // ExceptionInInitializerError, so the class fails to load rather than running with
            // unassigned final settings.
            throw new ExceptionInInitializerError(t);
        }

    }

    @Override
    @Deprecated
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * This factory runs initialize before handing out the instance. Constructing the class
     * directly skips that step.
     */
    public static StandardContainerTeamService newStandardContainerTeamService() throws WTException {
        final StandardContainerTeamService instance = new StandardContainerTeamService();
        instance.initialize();
        return instance;
    }


    /* find the Roles associated with this principal
     *
     * @param teamRef A reference to a ContainerTeam
     * @param principal
     */
    @Override
    public Enumeration findRoles(ContainerTeamReference teamRef, WTPrincipal principal)
            throws WTException {
        final Vector roles = new Vector();
        final Enumeration groups = findContainerTeamGroups((ContainerTeam) teamRef.getObject(), "roleGroups");
        // When no role groups are found, this returns null rather than an empty enumeration, so
        // callers must check for null.
        if (groups == null) {
            return null;
        }
        WTGroup group;
        Role role;
        while (groups.hasMoreElements()) {
            group = (WTGroup) groups.nextElement();
            // The role is taken from the group name. A role that was already collected skips the
            // membership call, so each role appears at most once.
            role = Role.toRole(group.getName());
            if (roles.contains(role)) {
                continue;
            }
            if (OrganizationServicesHelper.manager.isMember((WTGroup) group, principal)) {
                roles.addElement(role);
            }
        }
        return roles.elements();
    }


    /**
     * Returns <tt>true</tt> if the user is a member of the manageObj parameter
     *
     * @param manageObj The manageObj to interrogate.
     * @param user      The user to check for containment.
     */
    @Override
    public boolean isMember(ContainerTeamManaged manageObj, WTUser user) throws WTException {
        ContainerTeam team;
        WTGroup group;
        boolean isMember = false;

        // Enforcement is turned off for the lookups and then restored to its previous value, so
        // callers that had already disabled it keep their setting.
        final boolean enforcedOff = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            team = getContainerTeam(manageObj, false);
            if (null != team) {
                group = findContainerTeamGroup(team, "teamMembers", "teamMembers");
                isMember = group.isMember(user);
            }

            // The shared team is checked only when the user was not found in the container's own
            // team.
            team = getContainerTeam(manageObj, true);
            if (!isMember && team != null) {
                group = findContainerTeamGroup(team, "teamMembers", "teamMembers");
                isMember = group.isMember(user);
            }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforcedOff);
        }

        return isMember;
    }

    /**
     * Find all of the users associated with this object.
     * @param manageObj The manageObj to interrogate.
     * @return Enumeration with objects of type wt.org.WTUser.
     */
    @Override
    public Enumeration findUsers(ContainerTeamManaged manageObj) throws WTException {
        final ContainerTeam team = getContainerTeam(manageObj, false);
        final ContainerTeam sharedTeam = getContainerTeam(manageObj, true);

        WTGroup group;
        Enumeration enumeration = null;
        Enumeration sharedEnumeration = null;

        if (team != null) {
            group = findContainerTeamGroup(team, null, "roleGroups");
            enumeration = OrganizationServicesHelper.manager.members(group, true);
        }

        if (sharedTeam != null) {
            group = findContainerTeamGroup(sharedTeam, null, "roleGroups");
            sharedEnumeration = OrganizationServicesHelper.manager.members(group, true);
        }

        // When only one of the two teams exists, its enumeration is returned as is, without
        // copying.
        if (team != null && sharedTeam == null) {
            return enumeration;
        }

        if (team == null && sharedTeam != null) {
            return sharedEnumeration;
        }

        // union of both
        final ObjectVector users = new ObjectVector();

        // Shared team users are added first, followed by the users of the container's own team.
        while (sharedEnumeration.hasMoreElements())
            users.addElement(sharedEnumeration.nextElement());

        while (enumeration.hasMoreElements())
            users.addElement(enumeration.nextElement());

        return users.elements();

    }

    /**
     * Ensures required Organization Groups exist for container team managed object within
     * the specified user's context.
     * @param user
     */
    @Override
    public void fixInternalOrgGroups(WTUser user) throws WTException {

        // This does nothing when organization groups are not in use.
        if (!ContainerTeamHelper.useOrgGroups())
            return;

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("=> fixInternalOrgGroups:  user = " + user.getName());

        ContainerTeamManaged ctm;
        final QueryResult result = findContainerTeamManagedObjects(user);
        Object[] obj;
        // iterate through all containerTeamObjectsForUser, calling fixInternelOrgGroups for each one
        while (result.hasMoreElements()) {

            // Each result row is an Object array whose first element is the managed object.
            obj = (Object[]) result.nextElement();
            ctm = (ContainerTeamManaged) obj[0];

            fixInternalOrgGroups(user, ctm);
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("   fixInternalOrgGroups - OUT");
    }

    /**
     * Creates default ACL for Ad-Hoc users.
     * @param containerTeamManged The object to add acl
     * @param ctm The Persistable to assign default ACL
     * @return contained the contained based on ctm after ACL has been set
     * @throws WTException
     */
    @Override
    public WTContained setDefaultAdHocAcl(ContainerTeamManaged containerTeamManged, WTContained ctm)
            throws WTException, ClassNotFoundException {
        // An ACL is applied only when both the container and the object qualify for ad hoc access.
        // Otherwise ctm is returned unchanged.
        if (isContainerAdHocApplicable(containerTeamManged) && isObjectAdHocApplicable(ctm, true)) {
            final WTCollection objects = new WTArrayList();
            objects.add(ctm);

            // The single object goes through the collection form of the method. The processed
            // element replaces ctm, so the caller gets the object as it stands after the ACL was
            // set.
            final WTCollection processed = setDefaultAdHocAcl(objects);
            final Iterator iterator = processed.persistableIterator();
            if (iterator.hasNext()) {
                ctm = (WTContained) iterator.next();
            }
        }
        return ctm;
    }

    /**
     * Set containerTeamManaged to extendable and update the container team.
     * 
     * @param containerTeamManaged The container team to be set to extendable.
     * @param isNew the extendable value to set.
     * @throws WTException
     */
    @Override
    public ContainerTeamManaged setExtendable(ContainerTeamManaged containerTeamManaged, boolean isNew)
            throws WTException {
        ContainerTeamManaged result = containerTeamManaged;
        try {
            // The extendable flag is changed on the in-memory object before the extended team is
            // created.
            result.getContainerTeamManagedInfo().setExtendable(isNew);
            final Vector ctmVector = new Vector();
            ctmVector.add(result);
            final Vector ctms = createExtendedTeams(ctmVector);
            // If createExtendedTeams does not return exactly one object, the original object is
            // returned with only its flag changed.
            if (ctms.size() == 1)
                result = (ContainerTeamManaged) ctms.get(0);
        } catch (WTPropertyVetoException wtpve) {
            wtpve.printStackTrace();
        }
        return result;
    }

    /**
     * Creates a ContainerTeam. The ContainerTeam is stored in the WTContainer specified in the
     * arguments. Any additional related objects will be stored in the same WTContainer.
     *
     * @param identity
     * @param container The Container that the new ContainerTeam will belong to.
     * @param description may be null.
     * @param category
     * @return ContainerTeamReference
     * @exception wt.util.WTException
     */
    @Override
    public ContainerTeamReference createContainerTeam(String identity, OrgContainer container, String description,
            TeamCategory category) throws WTException {
        // This uses the defaults of a non-shared, self-confirming team that does not allow users
        // as groups, with no invitation message and the session principal as owner.
        return createContainerTeam (identity, container, description, category, false, true, false, null, null);
    }


    /**
     * Creates a ContainerTeam. The ContainerTeam is stored in the WTContainer specified in the
     * arguments. Any additional related objects will be stored in the same WTContainer.
     *
     * @param identity
     * @param container The Container that the new ContainerTeam will belong to.
     * @param description may be null.
     * @param category
     * @param isShared true of false of the team is shared
     * @param isSelfConfirm true of false of the team is self confirm
     * @param isAllowUserAsGroup true of false of the team allows user as group
     * @param invitationMsg The invitation message to use (if isShared is true)
     * @param ownerRef owner of the new container team
     * @return ContainerTeamReference
     * @exception wt.util.WTException
     */

    @Override
    public ContainerTeamReference createContainerTeam( String identity, OrgContainer container, String description, TeamCategory category,
            boolean isShared, boolean isSelfConfirm, boolean isAllowUserAsGroup, String invitationMsg, WTPrincipalReference ownerRef)
                    throws WTException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> createContainerTeam for " + identity + ", container = " + container.getName());
        }

        // An empty or null identity is rejected before any transaction is started.
        if (identity == null || identity.length() == 0)
            throw new WTException(RESOURCE,teamResource.INVALID_CONTAINER_TEAM_NAME,null);


        ContainerTeam team = null;
        Transaction trx = new Transaction();
        try {
            trx.start();

            // Shared team options are fixed when the team is created. The invitation message is
            // stored only for shared teams.
            ContainerTeam _team = ContainerTeam.newContainerTeam(isShared, isSelfConfirm, isAllowUserAsGroup);
            if (isShared && invitationMsg != null) {
                _team.setSharedTeamInvitationMsg(invitationMsg);
            }
            // admin domain
            DomainAdministeredHelper.setAdminDomain(_team, container.getSystemDomain());


            _team.setContainerTeamIdentity(identity);

            if ( description != null )
                _team.setDescription(description);

            if ( category != null )
                _team.setCategory(category);

            if ( container != null )
                _team.setContainerReference(WTContainerRef.newWTContainerRef(container));

            WTPrincipal owner = null;
            // The supplied owner is used only when it resolves to a WTUser. Any other principal,
            // or a null reference, falls back to the session principal.
            if(ownerRef != null){
                WTPrincipal ownerP = (WTPrincipal) ownerRef.getObject();
                if(ownerP instanceof WTUser){
                    owner = (WTUser) ownerP;
                }
            }

            /** Set supplied owner of the new Container Team
             */
            if(owner == null){
                owner = SessionHelper.manager.getPrincipal();
            }
            OwnershipHelper.setOwner(_team, owner);

            // The saved copy returned by save replaces the local object, so all later steps and
            // the returned reference refer to the persisted team.
            team = (ContainerTeam) PersistenceHelper.manager.save(_team);
            if(isShared){
                Boolean accessEnforcedFlag = null;
                // Access enforcement is disabled only when the session principal already holds
                // CREATE on ContainerTeam in the container's system domain. Otherwise the group
                // and permission setup below runs with enforcement still on.
                if (AccessControlHelper.manager.hasAccess(SessionHelper.getPrincipal(), ContainerTeam.class.getName(), container.getSystemDomainReference(), (State) null, AccessPermission.CREATE)) {
                    // A null flag means enforcement was left untouched, so the finally block
                    // restores the previous setting only when it was actually changed.
                    accessEnforcedFlag = new Boolean(SessionServerHelper.manager.setAccessEnforced(false));
                }
                try{
                    OrgContainer finalContainer = (OrgContainer)initializeInternalGroups(container, ContainerTeamReference.newContainerTeamReference(team));
                    final Role admin = Role.toRole(WTContainerHelper.getAdminRole(ContainerTeam.class).toString());
                    addMember(team, admin, SessionHelper.manager.getPrincipal());

                    final WTGroup adminGroup = findContainerTeamGroup(team, "roleGroups", admin.toString());
                    final WTGroup members = findContainerTeamGroup(team, "teamMembers", "teamMembers");
                    // The admin role group is nested in teamMembers so that administrators count
                    // as team members.
                    members.addMember(adminGroup);
                    final WTGroup internalRole = findContainerTeamGroup(team, null, "roleGroups");
                    // It is also nested in the internal roleGroups group, which is the group
                    // findUsers reads users from.
                    internalRole.addMember(adminGroup);

                    WTPrincipalReference adminGroupRef = WTPrincipalReference.newWTPrincipalReference(adminGroup);
                    // The admin group gets the modify permission set on the team itself, stored
                    // under the container ad hoc key.
                    AccessControlServerHelper.manager.addPermissions(team, adminGroupRef, MODIFY_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
                    PersistenceServerHelper.manager.update(team, false);
                    // The team is reloaded after the update, so the template import below starts
                    // from the stored state.
                    team = (ContainerTeam)PersistenceHelper.manager.refresh(team);
                    final ExchangeContainer exchangeContainer = WTContainerHelper.service.getExchangeContainer();

                    // now make any default team additions via the given template
                    final DefaultWTContainerTemplate template = (DefaultWTContainerTemplate) ContainerTemplateHelper.service.getContainerTemplate(WTContainerRef.newWTContainerRef(exchangeContainer), SHARED_TEAM_TEMPLATE_NAME, ContainerTeam.class.getName());
                    // When no shared team template exists in the exchange container, the team
                    // keeps only the admin setup done above.
                    if(template != null){
                        final XMLLob businessXML = ContainerTemplateHelper.service.getBusinessXML(WTContainerTemplateRef.newWTContainerTemplateRef(template));
                        team = ContainerTemplateServerHelper.service.importBusinessXMLToSharedTeam(team, businessXML);

                    }
                } finally {
                    if (accessEnforcedFlag != null) {
                        SessionServerHelper.manager.setAccessEnforced(accessEnforcedFlag.booleanValue());
                    }
                }
            }
            trx.commit();
            // Clearing trx after a successful commit lets the finally block roll back only on
            // failure paths, including WTException and runtime exceptions.
            trx = null;

        } catch(WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if ( trx != null ) {
                trx.rollback();
            }
        }

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("   createContainerTeam - OUT: " + getOid(team));


        return ContainerTeamReference.newContainerTeamReference(team);
    }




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

    public void removeRole( ContainerTeam team, Role role )
        throws WTException
    {
        // get the Administrator role for the the container and compare
        String LOCAL_TEAM_RESOURCE_MSG = "wt.inf.team.teamResource";

        List containers = null;
        WTContainer container = null;
        Role adminRole;
        
        // A shared team takes its admin role from the team class. A local team takes it from the
        // first container found for the team.
        if(team.isShared())
        {
            adminRole = WTContainerHelper.getAdminRole( team.getClass() );
        }
        else
        {
            containers = findContainersForTeam( team );
            container =  (WTContainer)containers.get( 0 );
            adminRole = WTContainerHelper.getAdminRole( (ContainerTeamManaged) container );
        }
        // The admin role can never be removed. The message names the shared team, or the container
        // for a local team.
        if( role.equals( adminRole ) )
        {
            Object[] args = new Object[ 2 ];
            args[ 0 ] = adminRole.toString();
            if(team.isShared())
                args[ 1 ] = team.getName();
            else
                args[ 1 ] = container.getName();
            String msg = WTMessage.getLocalizedMessage( LOCAL_TEAM_RESOURCE_MSG, "86", args );
            throw new WTException( msg );
        }

        // MODIFY access on the team is checked while enforcement is still on. Everything after
        // line 108 runs with enforcement off.
        AccessControlHelper.manager.checkAccess( team, AccessPermission.MODIFY );

        Transaction tx = new Transaction();
        // The previous enforcement setting is kept and restored in the finally block, whether the
        // transaction commits or rolls back.
        boolean localAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            tx.start();
            WTGroup group = findContainerTeamGroup( team, "roleGroups", role.toString() );

            if(team.isShared())
            {
                // For a shared team the containers were not looked up above, so they are fetched
                // here.
                if(containers == null)
                {
                    containers = findContainersForTeam( team );
                }
                ContainerTeam containerTeam = null;
                for(int i = 0; i < containers.size();i++)
                {
                    ContainerTeamReference ref = ((ContainerTeamManaged)containers.get( i )).getContainerTeamReference();
                    if(ref != null)
                    {
                        containerTeam = (ContainerTeam)ref.getObject();
                        // For each container that has a local team, READ on the removed role group
                        // is revoked from that team's teamMembers and GUEST groups.
                        WTPrincipalReference guestUser = WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup( containerTeam, "GUEST", "GUEST" ));
                        WTPrincipalReference teamUser = WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup( containerTeam, "teamMembers", "teamMembers" ));

                        AccessControlServerHelper.manager.removePermissions( group, teamUser, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER );
                        AccessControlServerHelper.manager.removePermissions( group, guestUser, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER );
                        PersistenceHelper.manager.save( group );
                    }
                }
            }
            WTGroup roleGroup = null;
            Vector users = new Vector();

            ObjectVector vRoleGroups = new ObjectVector();
            String roleFullName = getRoleGroupName( role );

            // Only the first role group whose name matches the role's full name is deleted and
            // reported in a REMOVE_ROLE event; the loop then stops.
            findContainerTeamPrincipals( team.getRolePrincipalMap(), "roleGroups", vRoleGroups, true );
            for( Enumeration vRoleGroupsEnum = vRoleGroups.elements(); vRoleGroupsEnum.hasMoreElements(); )
            {
                roleGroup = (WTGroup) vRoleGroupsEnum.nextElement();
                if( roleGroup.getName().equals( roleFullName )  )
                {
                    // collect the participants to remove
                    for (Enumeration roleMembers = roleGroup.members(); roleMembers.hasMoreElements();)
                    {
                        // Members are copied out before the group is deleted, because the group
                        // cannot be enumerated once it is gone.
                        users.add( roleMembers.nextElement() );
                    }
                    // now remove the group.
                    DirectoryHelperSvr.delete( roleGroup );

                    ArrayList<Role> deletedRoles = new ArrayList<Role>( 1 );
                    deletedRoles.add( role );

                    ContainerTeamServiceEvent evt = new ContainerTeamServiceEvent( "REMOVE_ROLE", team, deletedRoles );
                    getManagerService().dispatchVetoableEvent( evt, evt.getEventKey() );

                    break;
                }
            }
            
            // The pendingUsers cleanup below applies only to local teams, using the first
            // container found.
            ContainerTeamManaged managedContainer = null;
            if(!team.isShared())
                managedContainer = (ContainerTeamManaged)findContainersForTeam( team ).get( 0 );
            
            for( Enumeration usersEnum = users.elements(); usersEnum.hasMoreElements(); )
            {
                WTPrincipal principal = (WTPrincipal) usersEnum.nextElement();
                ModifyTeamSummaryEvent.getSummaryEvent().contribute(team, createTempMap(role, principal, team), "REMOVE_PARTICIPANT");
                // The role group is already deleted here, so isMember reports whether the
                // principal still belongs through another role. Container internals are dropped
                // only when it does not.
                if(!isMember( team, principal ))
                    removePrincipalFromContainerInternals( team, principal, role );
                
                // need to remove the principal from the pendingUsers group
                if ( managedContainer != null )
                    tryToRemovePrincipalFromPendingUsersGroup( managedContainer, principal );
                
            }
            
            if ( containers != null )
            {
                try 
                {
                     dispatchVetoableMultiObjectEvent( containers, "DELETE_CONTEXT_TEAM_GROUP", team, roleGroup );
                }
                catch ( WTPropertyVetoException wpve ) {
                    throw new WTException( wpve );
                }
            }
            
            tx.commit();
            // Clearing tx marks success so the finally block skips the rollback.
            tx = null;
        }
        finally
        {
            if( tx != null )
            {
                tx.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced( localAccessEnforced );
        }
    }

    public void replaceUser(ContainerTeamReference containerTeamReference, WTUser existingUser, WTUser replaceUser, boolean cpy ) throws WTException
    {
        replaceUser( containerTeamReference, existingUser, replaceUser, cpy, false );
    }

    public void recomputeMembership(
        ContainerTeamManaged context)
        throws WTException {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug( "=> recomputeMembership: " + context.getName() );
            }
            ContainerTeam containerTeam = (context.getContainerTeamReference() != null)
                ? (ContainerTeam)context.getContainerTeamReference().getObject() : null;

            ContainerTeam sharedTeam = (context.getSharedTeamReference() != null)
                ? (ContainerTeam)context.getSharedTeamReference().getObject() : null;

            // Without the queue both teams are recomputed inline. Otherwise they are recomputed by
            // object identifier with no event and no affected-user set.
            if(!USE_RECOMPUTE_QUEUE) {
                if ( containerTeam != null )
                    recompute( containerTeam, null, null );
                if ( sharedTeam != null )
                    recompute( sharedTeam, null, null );
            } else {
                if(containerTeam != null)
                    recomputeMembership( getOid( containerTeam ), null, null );
                if(sharedTeam != null)
                    recomputeMembership( getOid( sharedTeam ), null, null );
            }

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "   recomputeMembership - OUT " + context.getName() );
        }

    public void loginToContainer( WTContainerRef container, WTUser user ) throws WTException
    {
        try {
             // The vetoable CONTAINER_LOGIN event is sent before any change, so a veto aborts the
             // login as a WTException.
             ContainerTeamServiceEvent vete = new ContainerTeamServiceEvent(this, "CONTAINER_LOGIN", container.getContainer(), true);
             vete.setUser(user);
             service.getManagerService().dispatchVetoableEvent(vete, vete.getEventKey());
            WTContainer theContainer = container.getReferencedContainer();
            // Only Project2 containers keep a pendingUsers group. Logging in removes the user from
            // it with access enforcement off.
            if(theContainer instanceof Project2)
            {
                boolean localAccessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
                try
                {
                   ContainerTeam team = getContainerTeam( (Project2) theContainer, false);
                    if(team != null)
                    {
                        WTGroup pendingUsers = findContainerTeamGroup( team, "pendingUsers", "pendingUsers" );
                        DirectoryHelperSvr.removeMember(pendingUsers, user);
                    }
                }
                finally
                {
                    SessionServerHelper.manager.setAccessEnforced( localAccessEnforced );
                }
            }
        }
        catch ( WTPropertyVetoException wpve ) 
        {
            throw new WTException( wpve );
        }
    }
    
    public void recomputeMembership(WTGroup group) throws WTException
    {
        // The group is evicted from the principal cache first so the member enumeration below
        // reflects its current state.
        StandardOrganizationServicesManager.getPrincipalCache().
            removePrincipal(group);

        Enumeration members = OrganizationServicesHelper.manager.
                    members(group, true);
        // A WTHashSet keeps each affected member once.
        WTCollection membersSet = new WTHashSet();
        while (members.hasMoreElements())
            membersSet.add(members.nextElement());
        
        recomputeMembership(group, "RECOMPUTE_GROUP", membersSet);
    }

    /**
     * Finds the container teams associated with the group and recomputes
     * their membership.
     **/
    public void recomputeMembership(WTGroup group, String event,
            WTCollection affectedUsers) throws WTException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "=> recomputeMembership(WTGroup, Set): " + group.getName() );
        }
        Object[] teams = findContainerTeams(group).toArray();

        for (int i = 0; i < teams.length; i++)
        {
            ObjectIdentifier oid = null;

            // findContainerTeams may yield identifiers, team references or persisted teams. All
            // are reduced to an ObjectIdentifier before recomputing.
            if (teams[i] instanceof ObjectIdentifier)
                oid = (ObjectIdentifier)teams[i];
            else
            if (teams[i] instanceof ContainerTeamReference)
                oid = (ObjectIdentifier)(((ContainerTeamReference)teams[i]).getKey());
            else
                oid = PersistenceHelper.getObjectIdentifier((Persistable) teams[i]);

            recomputeMembership( oid, event, affectedUsers);
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "<= recomputeMembership(WTGroup, Set): " + group.getName() );
        }
    }

    public ContainerTeamManaged inactivate(ContainerTeamManaged container, ContainerTeamManagedState inactivatedProcessState) throws WTException {
        
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "=> inactivate: " + container.getName() + ", state = " +
                inactivatedProcessState );
        }
        // Only a non-active state may be set here. DEFINED and RUNNING are rejected with message
        // key "7".
        if( inactivatedProcessState.equals( ContainerTeamManagedState.DEFINED ) || inactivatedProcessState.equals( ContainerTeamManagedState.RUNNING ) )
        {
            Object args[] = { inactivatedProcessState.getDisplay()};
            throw new WTException( "wt.inf.team.teamResource", teamResource.INVALID_INACTIVATE_STATE, args );
        }
        ContainerTeamManagedState oldState = container.getCtmState();
        Transaction tx = new Transaction();
        try
        {
            tx.start();
            ContainerTeam team = (ContainerTeam) container.getContainerTeamReference().getObject();
            WTGroup teamMembersGroup = findGroup( team, "teamMembers", "teamMembers" );
            WTGroup roleGroups = findGroup( team, "roleGroups", "roleGroups" );
            // Taking roleGroups out of teamMembers reverses what activate adds at line 506.
            if( roleGroups != null && teamMembersGroup != null )
            {
                DirectoryHelperSvr.removeMember( teamMembersGroup, roleGroups );
            }
            // Running workflow processes are terminated and checkouts undone only for COMPLETED or
            // CANCELLED. Other inactive states leave them in place.
            if( inactivatedProcessState.equals( ContainerTeamManagedState.COMPLETED ) || inactivatedProcessState.equals( ContainerTeamManagedState.CANCELLED ) )
            {
                wt.fc.QueryResult rs = WfEngineHelper.service.getProcesses( WfState.OPEN_RUNNING, WTContainerRef.newWTContainerRef( container ) );
                terminateProcesses( rs );
                rs = WorkInProgressHelper.service.findCheckedOutObjects( container );
                WTList checkedOutObjectList = new WTArrayList();
                if( rs.hasMoreElements() )
                {
                    checkedOutObjectList.addAll( rs );
                    WorkInProgressHelper.service.undoCheckouts( checkedOutObjectList );
                }
            }
            // The container is locked and re-read before its info is changed, and the locked copy
            // is what gets updated and returned.
            container = (ContainerTeamManaged) ContainerTeamServerHelper.lock( container );
            ContainerTeamManagedInfo processInfo = container.getContainerTeamManagedInfo();
            processInfo.setActiveFlag( false );
            processInfo.setState( inactivatedProcessState );
            if ( inactivatedProcessState.equals( ContainerTeamManagedState.COMPLETED ) || inactivatedProcessState.equals( ContainerTeamManagedState.CANCELLED ) )
            {
                // The timestamp is truncated to whole seconds, e.g. 1700000123456 ms becomes
                // 1700000123000.
                processInfo.setActualEnd( new java.sql.Timestamp( ( ( System.currentTimeMillis() / 1000 ) * 1000 ) ) );
            }
            WTGroup invitedUsers = findContainerTeamGroup( container, "INVITED", "INVITED" );
            // The INVITED group is emptied so pending invitations lapse with the container.
            for( Enumeration principalList = invitedUsers.members(); principalList.hasMoreElements(); )
            {
                WTPrincipal guestUser = (WTPrincipal) principalList.nextElement();
                DirectoryHelperSvr.removeMember( invitedUsers, guestUser );
            }
            container.setContainerTeamManagedInfo( processInfo );
            PersistenceServerHelper.manager.update( container );
            dispatchVetoableEvent(container,"STATE_CHANGE",null,null,oldState,false );
            // The completion summary is contributed only for a Project2 reaching COMPLETED.
            if(inactivatedProcessState.equals( ContainerTeamManagedState.COMPLETED ) && container instanceof Project2) {
                CompleteSummaryEvent vsme = CompleteSummaryEvent.getSummaryEvent();
                vsme.contribute(container);
            }
            tx.commit();
            tx = null;
        }
        catch ( WTPropertyVetoException wpve ) 
        {
            throw new WTException( wpve );
        }
        finally
        {
            if( tx != null )
            {
                tx.rollback();
            }
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug( "   inactivate - OUT" );
        return container;
    }

    public void linkSharedAndLocalTeam(Vector containers) throws WTException
    {
        for(int i = 0; i < containers.size();i++)
        {
            ContainerTeamManaged managedObject = (ContainerTeamManaged)containers.get( i );
            ContainerTeamManagedInfo info = managedObject.getContainerTeamManagedInfo();
            
            ContainerTeamReference localRef = info.getContainerTeamId();
            ContainerTeamReference sharedRef = info.getSharedTeamId();
            
            // Containers without both a local and a shared team are skipped.
            if(sharedRef != null && localRef != null)
            {
                ContainerTeam sharedTeam = (ContainerTeam)sharedRef.getObject();
                ContainerTeam localTeam = (ContainerTeam)localRef.getObject();
                //only link this to local if it isnt already there
                if(!isSharedAndLocalTeamLinked( sharedTeam, localTeam) && sharedTeam.isExtendable())
                {
                    SharedLocalTeamLink link = SharedLocalTeamLink.newSharedLocalTeamLink( sharedTeam, localTeam );
                    PersistenceHelper.manager.save( link );
                }
            }
        }
    }

    public boolean isSharedAndLocalTeamLinked( ContainerTeam team, ContainerTeam localTeam ) throws IllegalArgumentException, WTException
    {
        // The first argument must be a shared team and the second a local team; any other
        // combination throws.
        if(!(team.isShared() && !localTeam.isShared()))
            throw new IllegalArgumentException("sharedTeam (first parameter) must be a shared container team, and containerTeam (second parameter) must be a non-shared local team");

        try 
        {
            QuerySpec qs = new QuerySpec();
            QuerySpec qslocal = new QuerySpec();
            QueryResult containerTeamResult = new QueryResult();
            
            qs.setAdvancedQueryEnabled(true);
            // The outer query selects the constant 1 from no table, filtered by EXISTS. It returns
            // a row exactly when a link with both keys exists.
            qs.appendSelect(new ConstantExpression(new Integer(1)), false);
            qs.appendFrom(new NullTableExpression());
            
            int idx_from = qslocal.appendClassList( SharedLocalTeamLink.class, false );
            qslocal.appendSelect( new ClassAttribute( SharedLocalTeamLink.class, "roleAObjectRef.key.id" ), idx_from, false );
            qslocal.appendWhere( new SearchCondition( SharedLocalTeamLink.class,
                    "roleAObjectRef.key", "=",
                    PersistenceHelper.getObjectIdentifier(team) ),
                idx_from );
            qslocal.appendAnd();
            
          qslocal.appendWhere( new SearchCondition( SharedLocalTeamLink.class,
                            "roleBObjectRef.key", "=",
                            PersistenceHelper.getObjectIdentifier(localTeam) ),
                idx_from );
            
            qs.appendWhere(new ExistsExpression(qslocal));
            
            containerTeamResult = PersistenceServerHelper.manager.query(qs);
            
            if(containerTeamResult.size() == 0)
                return false;
            
            return true;
        } 
        catch ( QueryException e ) {
            e.printStackTrace();
        }
        catch ( WTException e ) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    public ContainerTeamManaged activate(ContainerTeamManaged container) throws WTException {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "=> activate: " + container.getName() + ", state = " +
                container.getCtmState() );
        }
        // A container already RUNNING is returned unchanged, without locking or dispatching an
        // event.
        if( container.getCtmState().equals( ContainerTeamManagedState.RUNNING ) )
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "   activate - OUT: already running" );
            return container;
        }
        Vector members = new Vector();
        ContainerTeamManagedState oldState = container.getCtmState();
        Transaction tx = new Transaction();
        ContainerTeam containerTeam = null;
        try
        {
            tx.start();
            container = (ContainerTeamManaged) ContainerTeamServerHelper.lock(container);
            ContainerTeamManagedInfo processInfo = container.getContainerTeamManagedInfo();
            processInfo.setActiveFlag( true );
            processInfo.setState( ContainerTeamManagedState.RUNNING );
            // Reactivating a finished container clears its actual end date. The start date is
            // reset to now on every activation.
            if( oldState.equals( ContainerTeamManagedState.COMPLETED ) || oldState.equals( ContainerTeamManagedState.CANCELLED ) )
            {
                processInfo.setActualEnd( null );
            }
            long currentTime = System.currentTimeMillis();
            // strip off the millisecond component of the timestamp
            currentTime = ( currentTime / 1000 ) * 1000;
            processInfo.setActualStart( new java.sql.Timestamp( currentTime ) );
            container.setContainerTeamManagedInfo( processInfo );
            container = (ContainerTeamManaged) PersistenceHelper.manager.save( container );
            ContainerTeamReference pointerToContext = processInfo.getContainerTeamId();
            if( pointerToContext != null )
            {
                containerTeam = (ContainerTeam) pointerToContext.getObject();
                // Adding roleGroups into teamMembers is the reverse of the removal in inactivate.
                WTGroup roleGroup = findContainerTeamGroup( containerTeam, null, "roleGroups" );
                WTGroup teamMembersGroup = findContainerTeamGroup( containerTeam, "teamMembers", "teamMembers" );
                DirectoryHelperSvr.addMember( teamMembersGroup, roleGroup );
            }
            else
            {
                // Without a local team the shared team supplies the members to invite, but no role
                // group is linked.
                ContainerTeamReference pointerToSharedTeam = processInfo.getSharedTeamId();
                if( pointerToSharedTeam != null )
                {
                    containerTeam = (ContainerTeam) pointerToSharedTeam.getObject();
                }
            }
            WTPrincipal owner = container.getOwner();
            boolean localAccessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
            try
            {
                // Invitations are collected inside the transaction but sent only after it commits,
                // see line 541. The owner is passed so it can be treated separately.
                populateInvitationsToSend( members, containerTeam.getMembers().elements(), owner );
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced( localAccessEnforced );
            }
            dispatchVetoableEvent(container,"STATE_CHANGE",null,null,oldState,false );
            tx.commit();
            tx = null;
        }
        catch ( WTPropertyVetoException wpve ) {
            // A veto is printed and not rethrown. tx is still set, so the finally block rolls back
            // and the caller gets the container as reloaded at line 499.
            wpve.printStackTrace();
        }
        finally
        {
            if( tx != null )
            {
                tx.rollback();
            }
        }
        try{
            // Invitations go out only after the commit succeeded (tx is null), so a vetoed state
            // change or rollback sends none. Each member gets a separate sendInvite call with a
            // one-element list.
            if( tx == null && (!members.isEmpty() && containerTeam != null))
            {
                for(Iterator itr=members.iterator();itr.hasNext();){
                    WTList memberList = new WTArrayList();
                    memberList.add(itr.next());
                    sendInvite( container, containerTeam, memberList, null, !containerTeam.isShared(), false );
                }
            }
        }
        catch ( WTPropertyVetoException wpve ) 
        {
            wpve.printStackTrace();
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug( "   activate - OUT: state = " +
                container.getCtmState() );
        return container;
    }

    public QueryResult findRolePrincipalMap(Role role, WTPrincipal user, ContainerTeam team) throws WTException {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "=> findRolePrincipalMap: " + role + ", principal = " +
                user + ", team = " + team);
        }

        QuerySpec qs = new QuerySpec(RolePrincipalMap.class, RolePrincipalLink.class);

        // A null role or user means no filter on that attribute. AND is added only when both
        // conditions are present.
        if (role!=null)
            qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
                                             "role", "=", role), 0);

        if (user!=null)
        {
            if (role!=null)
                qs.appendAnd();

            qs.appendWhere(new SearchCondition(RolePrincipalMap.class, "principalParticipant.key",
                "=", getOid(user)), 0);
        }

        // Only role-principal maps reached from this team through theRolePrincipalMap are
        // returned.
        QueryResult qr = PersistenceHelper.manager.navigate(team,
            "theRolePrincipalMap", qs, true);

        if (LOGGER.isDebugEnabled())
            LOGGER.debug( "   findRolePrincipalMap - OUT: " + qr.size() );

        return qr;
    }

    public Enumeration findSharedTeams(OrgContainer container, boolean isModelProject) throws WTException {
        return findSharedTeams( container, isModelProject, null);
    }

    public Enumeration findContainerTeamGroups(ContainerTeamManaged context, String databaseKeys) throws WTException
    {
        Set sTeamNames = new HashSet();
        Set groups= new HashSet();

        // The first pass uses the team from getContainerTeam with false, the second with true.
        for (int i=0; i <2; i++)
        {

            ContainerTeam theTeam=getContainerTeam(context, (i==0) ? false : true);
            if ( theTeam != null)
            {
                Enumeration e=findContainerTeamGroups(theTeam, databaseKeys);

                while(e.hasMoreElements())
                {
                    WTGroup theGroup=(WTGroup) e.nextElement();

                    // Groups are matched by name, so a group from the second pass is skipped if a
                    // group of the same name was already taken.
                    if ( !sTeamNames.contains(theGroup.getName()))
                    {
                        sTeamNames.add(theGroup.getName());
                        groups.add(theGroup);

                    }//if

                }//while

            }

        }//for 2 times

        // The result comes from a HashSet, so the groups are in no particular order.
        return Collections.enumeration(groups);

    }//findContainerTeamGroups(...)

    /**
     * Collects group principals from the team's role-principal map. divisionBy is compared
     * case-insensitively; it picks which map entries are read and fixes the order of the returned
     * elements. A null divisionBy gathers every category. An unrecognized value, or "orgs" while
     * org groups are off, returns an empty enumeration.
     */
    @Override
    public Enumeration findContainerTeamGroups( ContainerTeam containerTeam, String divisionBy )
            throws WTException {

        ObjectVector principals = new ObjectVector();

        Map rolePrincipalMap = containerTeam.getRolePrincipalMap();

        if ( "accessGroups".equalsIgnoreCase( divisionBy ) ) {
            if ( ContainerTeamHelper.useOrgGroups() ) {
                findContainerTeamPrincipals( rolePrincipalMap, "orgs", principals, true );
            }
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "roleGroups", principals, true );
            findContainerTeamPrincipals( rolePrincipalMap, "GUEST", principals, false );

        } else if ( "roleGroups".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "roleGroups", principals, true );

        } else if ( "orgs".equalsIgnoreCase( divisionBy ) && ContainerTeamHelper.useOrgGroups() ) {
            findContainerTeamPrincipals( rolePrincipalMap, "orgs", principals, true );

        } else if ( "membershipGroups".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "INVITED", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );

        } else if ( "INVITED".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "INVITED", principals, false );

        } else if ( "otherGroups".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "GUEST", principals, false );

        } else if ( "teamMembers".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );

        } else if ( "GUEST".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "GUEST", principals, false );

        } else if ( "pendingUsers".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "pendingUsers", principals, false );

        } else if ( divisionBy == null ) {
            if ( ContainerTeamHelper.useOrgGroups() ) {
                findContainerTeamPrincipals( rolePrincipalMap, "orgs", principals, false );
                findContainerTeamPrincipals( rolePrincipalMap, "orgs", principals, true );
            }
            findContainerTeamPrincipals( rolePrincipalMap, "roleGroups", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "roleGroups", principals, true );
            findContainerTeamPrincipals( rolePrincipalMap, "GUEST", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "INVITED", principals, false );
        }

        return principals.elements();
    }

    @Override
    public WTGroup findContainerTeamGroup( ContainerTeam containerTeam, String startJustLike, String divisionBy )
            throws WTException {

        return findGroup( containerTeam, startJustLike, divisionBy );
    }

    @Override
    public ContainerTeam getContainerTeam( ContainerTeamManaged cfg )
            throws WTException {

        // Prefers the container's own team. The shared team is used only when the own team
        // reference has no name, and null is returned when neither reference has a name.
        ContainerTeamReference teamReference = cfg.getContainerTeamReference();
        ContainerTeamReference sharedTeamReference = cfg.getSharedTeamReference();

        // A missing own-team key with no shared reference triggers a refresh from the database
        // before the references are examined.
        if ( teamReference == null || teamReference.getKey() == null ) {
            if ( sharedTeamReference == null ) {
                cfg = (ContainerTeamManaged) PersistenceHelper.manager.refresh( cfg );
            }
        }

        if ( teamReference != null && teamReference.getName() != null ) {
            // The reference is deflated before delegating, and the team is then resolved again
            // from the container's info.
            teamReference.deflate();
            return getContainerTeam( cfg, false );

        } else if ( sharedTeamReference != null && sharedTeamReference.getName() != null ) {
            return getContainerTeam( cfg, true );
        }

        return null;
    }

    @Override
    public ContainerTeam getContainerTeam( ContainerTeamManaged cfg, boolean shared )
            throws WTException {

        // A container whose team info is not loaded is refreshed first.
        ContainerTeamManagedInfo info = cfg.getContainerTeamManagedInfo();
        if ( info == null ) {
            cfg = (ContainerTeamManaged) PersistenceHelper.manager.refresh( cfg );
            info = cfg.getContainerTeamManagedInfo();
        }

        if ( shared ) {
            ContainerTeamReference ref = info.getSharedTeamId();
            if ( ref != null ) {
                return (ContainerTeam) ref.getObject();
            }
        } else {
            ContainerTeamReference ref = info.getContainerTeamId();
            // A private team reference with no key triggers one refresh; the reference is then
            // read from the refreshed container.
            if ( ref == null || ref.getKey() == null ) {
                cfg = (ContainerTeamManaged) PersistenceHelper.manager.refresh( cfg );
                ref = cfg.getContainerTeamReference();
            }
            if ( ref != null ) {
                return (ContainerTeam) ref.getObject();
            }
        }

        return null;
    }

    /**
     * The shared team is searched only when the container's own team yields no group.
     */
    @Override
    public WTGroup findContainerTeamGroup( ContainerTeamManaged cfg, String startJustLike, String divisionBy )
            throws WTException {

        WTGroup group = null;

        ContainerTeam ctTeam = getContainerTeam( cfg, false );
        if ( ctTeam != null ) {
            group = findGroup( ctTeam, startJustLike, divisionBy );
        }

        if ( group == null ) {
            ctTeam = getContainerTeam( cfg, true );
            if ( ctTeam != null ) {
                group = findGroup( ctTeam, startJustLike, divisionBy );
            }
        }

        return group;
    }

    @Override
    public Map<WTGroup, Set<WTPrincipalReference>> getMembersMap( ContainerTeam container )
            throws WTException {

        // Role groups are gathered into a set before the bulk member lookup, so each group is
        // passed only once.
        Set set = new HashSet();
        Enumeration groups = findContainerTeamGroups( container, "roleGroups" );
        while ( groups.hasMoreElements() ) {
            set.add( (WTGroup) groups.nextElement() );
        }

        return OrganizationServicesHelper.manager.membersOfInternalGroups( set );
    }

    @Override
    public QueryResult getMembersOf( ContainerSpec spec, int recursionFlag )
            throws WTException {

        // process() removes only runs of adjacent equivalent users, so a user who appears again
        // after other users is kept again. For members A, A, B, A the output is A, B, A.
        abstract class ResultProcessor {

            QueryResult unprocessed;

            ResultProcessor( QueryResult unprocessed ) {
                this.unprocessed = unprocessed;
            }

            abstract boolean accept( ContainerTeamManaged container, WTUser user )
                    throws WTException;

            QueryResult process()
                    throws WTException {

                WTUser previous = null;
                List copy = new ArrayList( unprocessed.size() );

                while ( unprocessed.hasMoreElements() ) {

                    WTUser user = (WTUser) unprocessed.nextElement();
                    if ( PersistenceHelper.isEquivalent( user, previous ) ) {
                        continue;
                    }

                    copy.add( user );
                    previous = user;
                }

                return new QueryResult( new ObjectVector( new Vector( copy ) ) );
            }
        }

        if ( DEBUG && DebugProperties.isTrace( this ) ) {
            LOG.enter( CLASSNAME, "getMembersOf", new Object[] { spec, recursionFlag } );
        }

        StatementSpec queryStatement = ContainerTeamHelper.getMembershipQueries( spec, 2 );
        queryStatement.setAdvancedQueryEnabled( true );
        QueryResult containers = PersistenceServerHelper.manager.query( queryStatement );

        Vector members = new Vector();
        while ( containers.hasMoreElements() ) {
            Object[] row = (Object[]) containers.nextElement();
            ContainerTeamManaged owner = (ContainerTeamManaged) row[0];
            WTGroup group = findContainerTeamGroup( owner, "teamMembers", "teamMembers" );
            // The loop body is empty; the update clause appends each member of the container's
            // teamMembers group to members.
            for ( Enumeration e = OrganizationServicesHelper.manager.members( group ); e.hasMoreElements(); members.add( e.nextElement() ) ) {
                ;
            }
        }

        QueryResult result = new QueryResult( new ObjectVector( members ) );

        // The switch has only a default branch, so every recursionFlag value gets the same
        // de-duplication.
        switch ( recursionFlag ) {
            default:
                result = new ResultProcessor( result ) {

                    @Override
                    boolean accept( ContainerTeamManaged container, WTUser user )
                            throws WTException {

                        return true;
                    }
                }.process();
                break;

        }

        if ( DEBUG && DebugProperties.isReport( this ) ) {
            // The count is what de-duplication removed. For 5 collected members, 2 of which repeat
            // the one before, it logs 2.
            LOG.report( "StandardContainerTeamService --> Filtered " + ( members.size() - result.size() ) + " from query" );
        }

        if ( DEBUG && DebugProperties.isTrace( this ) ) {
            LOG.exit( CLASSNAME, "getMembersOf", "wt.fc.QueryResult [size=\"" + result.size() + "\"]" );
        }

        return result;
    }

    @Override
    public WTKeyedMap getContextTeamRoleMembers( WTUser user, Collection<Class> contextClasses, Collection<String> roleNames )
            throws WTException {

        // Returns a map from each principal holding any of the given roles, in containers of the
        // given classes that the user is a member of, to a map of container to role names. Null or
        // empty inputs yield an empty map.
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "=> getContextTeamRoleMembers - user: " + ( user != null ? user.getName() : null ) + "; contextClasses: " + contextClasses + "; roleNames: " + roleNames );
        }

        // Return an empty map if any input is null or empty.
        if ( user == null || contextClasses == null || contextClasses.isEmpty() || roleNames == null || roleNames.isEmpty() ) {

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "   getContextTeamRoleMembers - One of the inputs is null or empty." );
            }

            return new WTKeyedHashMap( 0 );
        }

        // Return an empty map if one or more of the contextClasses is not a subclass of ContainerTeamManaged.
        for ( Class contextClass : contextClasses ) {
            if ( !ContainerTeamManaged.class.isAssignableFrom( contextClass ) ) {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "   getContextTeamRoleMembers - contextClass: <" + contextClass + "> is not ContainerTeamManaged." );
                }
                return new WTKeyedHashMap( 0 );
            }
        }

        WTKeyedMap collatedQueryResults = null;
        QueryResult userRoles_queryResult = null;
        WTSet containers = null;
        WTKeyedMap containerTeamId_container = null;
        // Access enforcement is switched off so the membership and role queries see every
        // container and role group, whatever the session user may read. The finally block restores
        // the previous setting even when a query throws, so the session is never left unenforced.
        boolean prevSession = SessionServerHelper.manager.setAccessEnforced( false );
        try {
            // Get the container team manageds that the user is a team member of (including those that the user is a member of transitively).
            containers = getContainersUserIsMemberOf( user, contextClasses );

            // Build a map of containerTeamIda2a2 -> container.
            containerTeamId_container = new WTKeyedHashMap( containers.size() );
            for ( Iterator iterator = containers.persistableIterator(); iterator.hasNext(); ) {
                ContainerTeamManaged container = (ContainerTeamManaged) iterator.next();
                // Keys are container team references. Collation looks containers up by a
                // ContainerTeam oid built from the queried id, so these keys must refer to the
                // same team objects.
                containerTeamId_container.put( container.getContainerTeamManagedInfo().getContainerTeamId(), container );
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "   getContextTeamRoleMembers - containerTeamId: " + container.getContainerTeamManagedInfo().getContainerTeamId() + "; container: " + container );
                }
            }

            // Get the principal oids holding any of the input role names in any of the containers.
            userRoles_queryResult = doGetContextTeamRoleMembersQuery( containerTeamId_container.wtKeySet().toArray( new long[] {} ), roleNames.toArray( new String[] {} ) );

        } finally {
            SessionServerHelper.manager.setAccessEnforced( prevSession );
        }

        // Collation runs after enforcement is restored, so its read checks on containers are made
        // as the session user.
        collatedQueryResults = collateGetContextTeamRoleMembersQueryResults( userRoles_queryResult, containerTeamId_container );

        List principalOids = new ArrayList();
        for ( Iterator iterator = collatedQueryResults.wtKeySet().queryKeyIterator(); iterator.hasNext(); ) {
            principalOids.add( (ObjectIdentifier) iterator.next() );
        }

        // Principals are loaded with enforcement off; read access is then applied to each
        // principal below instead.
        boolean prevSession2 = SessionServerHelper.manager.setAccessEnforced( false );
        List<WTPrincipal> principals = null;
        try {
            principals = OrganizationServicesHelper.manager.getPrincipals( principalOids );
        } finally {
            SessionServerHelper.manager.setAccessEnforced( prevSession2 );
        }

        WTKeyedMap result = new WTKeyedHashMap();
        for ( Iterator iterator = principals.iterator(); iterator.hasNext(); ) {
            // get principal or a shallow persistence reference (no lookup) if session user does not have access.
            WTPrincipal principal = (WTPrincipal) iterator.next();
            Object key;
            // Principals the session user cannot read are returned as deflated references, which
            // carry only the identity and not the principal's attributes.
            if ( AccessControlHelper.manager.hasAccess( principal, AccessPermission.READ ) ) {
                key = principal;
            } else {
                WTPrincipalReference reference = WTPrincipalReference.newWTPrincipalReference( principal );
                reference.deflate();
                key = reference;
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "   Session user does not have read access for WTPrincipal: " + key );
                }
            }
            // Keys of collatedQueryResults are user oids, while key here is a principal or a
            // deflated reference. The lookup relies on the keyed map matching entries by
            // persistent identity, so either form finds the same container-to-roles map.
            result.put( key, collatedQueryResults.get( key ) );
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "   getContextTeamRoleMembers - OUT" );
        }

        return result;
    }

    /**
     * Get the ContainerTeamManaged objects that a given user is a member of, including those that the user is a member of transitively (i.e. as a member of a sub group).
     *
     * @param user             WTUser to get the container team managed objects for.
     * @param contextClasses   Classes of ContainerTeamManaged types.
     * @return set of ContainerTeamManaged objects that a given user is a member of.
     */
    private WTSet getContainersUserIsMemberOf( WTUser user, Collection<Class> contextClasses )
            throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "=> getContainersUserIsMemberOf - IN" );
        }

        ContainerSpec spec = new ContainerSpec( contextClasses.toArray( new Class[] {} ) );
        try {
            spec.setUser( WTPrincipalReference.newWTPrincipalReference( user ) );
        } catch ( WTPropertyVetoException exception ) {
            exception.printStackTrace();
        }
        StatementSpec sspec = ContainerTeamHelper.getMembershipQueries( spec, 2 );
        sspec.setAdvancedQueryEnabled( true );
        QueryResult queryResult = PersistenceServerHelper.manager.query( sspec );

        // Duplicate containers returned by the membership query collapse into one entry in the
        // set.
        WTSet set = new WTHashSet( queryResult );

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "   getContainersUserIsMemberOf - OUT" );
        }

        return set;
    }

    /**
     * Get the principal oids that are members of the role groups with any of the input role names in any of the containers.
     *
     * @param containerTeamIda2a2s containerTeamIda2a2's to which the role holder map is attached.
     * @param roleNames            Names of the roles for which members will be found.
     * @return result of database query with rows of container team id, role name and role member principal oid.
     */
    private QueryResult doGetContextTeamRoleMembersQuery( long[] containerTeamIda2a2s, String[] roleNames )
            throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "=> doGetContextTeamRoleMembersQuery - containerTeamIds: " + Arrays.toString( containerTeamIda2a2s ) + "; roleNames: " + Arrays.toString( roleNames ) );
        }

        QuerySpec qc = new QuerySpec();
        qc.setAdvancedQueryEnabled( true );

        // Join chain: the container team, its RolePrincipalMap entry for "roleGroups", that
        // entry's principal (group 1), group 1's membership links to each role group (group 2,
        // named after the role), and group 2's membership links to the role members. Classes are
        // appended with false so that rows carry only the three explicit selects.
        int bt_container = qc.appendClassList( ContainerTeam.class, false );
        int bt_rpm = qc.appendClassList( RolePrincipalMap.class, false );
        int bt_wtgroup1 = qc.appendClassList( WTGroup.class, false );
        int bt_wtgroup2 = qc.appendClassList( WTGroup.class, false );
        int bt_ml1 = qc.appendClassList( MembershipLink.class, false );
        int bt_ml2 = qc.appendClassList( MembershipLink.class, false );

        // Select container team id
        ClassAttribute containerTeamIda2a2 = new ClassAttribute( ContainerTeam.class, "thePersistInfo.theObjectIdentifier.id" );
        // The select order fixes the row layout read during collation: row[0] is the container
        // team id, row[1] the role group name and row[2] the member's reference holder. Reordering
        // these selects breaks that code.
        qc.appendSelect( containerTeamIda2a2, new int[] { bt_container }, false );

        // Select roleName
        ClassAttribute roleName = new ClassAttribute( WTGroup.class, "name" );
        qc.appendSelect( roleName, new int[] { bt_wtgroup2 }, false );

        // Select roleMemberPrincipalOid
        qc.appendSelectReference( "roleBObjectRef.key", bt_ml2, false );

        // Clause 1 - select ContainerTeams
        SearchCondition sc = new SearchCondition( ContainerTeam.class, "thePersistInfo.theObjectIdentifier.id", containerTeamIda2a2s );
        qc.appendWhere( sc, new int[] { bt_container } );
        qc.appendAnd();
        // Clause2 - match ContainerTeamId with the RolePrincipalMap role holder
        ClassAttribute containerTeamIdAttrContainer = new ClassAttribute( ContainerTeam.class, "thePersistInfo.theObjectIdentifier.id" );
        ClassAttribute containerTeamIdAttrRPM = new ClassAttribute( RolePrincipalMap.class, "theWTRoleHolder2Reference.key.id" );
        sc = new SearchCondition( containerTeamIdAttrContainer, "=", containerTeamIdAttrRPM );
        qc.appendWhere( sc, new int[] { bt_container, bt_rpm } );
        qc.appendAnd();
        // Clause 3 - select roles
        sc = new SearchCondition( RolePrincipalMap.class, "role", "=", "roleGroups" );
        qc.appendWhere( sc, new int[] { bt_rpm } );
        qc.appendAnd();

        // Clause 4 - match WTGroup1 oid with the RolePrincipalMap principal
        ClassAttribute wtGroupIdAttribute = new ClassAttribute( WTGroup.class, "thePersistInfo.theObjectIdentifier.id" );
        ClassAttribute troleHolder2Ref = new ClassAttribute( RolePrincipalMap.class, "principalParticipant.key.id" );
        sc = new SearchCondition( troleHolder2Ref, "=", wtGroupIdAttribute );
        qc.appendWhere( sc, new int[] { bt_rpm, bt_wtgroup1 } );
        qc.appendAnd();
        // Clause 5 - match roleRef with WTGroup1
        ClassAttribute wtgroup1 = new ClassAttribute( WTGroup.class, "thePersistInfo.theObjectIdentifier.id" );
        ClassAttribute roleRef = new ClassAttribute( MembershipLink.class, "roleAObjectRef.key.id" );
        sc = new SearchCondition( wtgroup1, "=", roleRef );
        qc.appendWhere( sc, new int[] { bt_wtgroup1, bt_ml1 } );
        qc.appendAnd();
        // Clause 6 - match WTGroup2 with roleBref
        ClassAttribute roleBref = new ClassAttribute( MembershipLink.class, "roleBObjectRef.key.id" );
        ClassAttribute wtgroup2 = new ClassAttribute( WTGroup.class, "thePersistInfo.theObjectIdentifier.id" );
        sc = new SearchCondition( roleBref, "=", wtgroup2 );
        qc.appendWhere( sc, new int[] { bt_ml1, bt_wtgroup2 } );
        qc.appendAnd();
        // Clause 7 - match WTGroup2 wtgroupId with MembershipLink ref of roleMemeber pk
        ClassAttribute wtgroup2Id = new ClassAttribute( WTGroup.class, "thePersistInfo.theObjectIdentifier.id" );
        ClassAttribute roleAref = new ClassAttribute( MembershipLink.class, "roleAObjectRef.key.id" );
        sc = new SearchCondition( wtgroup2Id, "=", roleAref );
        qc.appendWhere( sc, new int[] { bt_wtgroup2, bt_ml2 } );
        qc.appendAnd();
        // Clause 8 - match role names
        sc = new SearchCondition( WTGroup.class, "name", roleNames, true );
        qc.appendWhere( sc, new int[] { bt_wtgroup2 } );

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "   doGetContextTeamRoleMembersQuery - OUT" );
        }

        return PersistenceServerHelper.manager.query( qc );
    }

    /**
     * Collate the results of the getContextTeamRoleMembers queries into a single map of the WTUsers to their containers and roles.
     *
     * @param userRolesContainersQueryResult QueryResult of the role member principal oids with their role names and containerTeamIda2a2's.
     * @param containerTeamId_containers     map of containerTeamIda2a2 -> container.
     * @return map of WTUser oid to a map of container to role names.
     */
    private WTKeyedMap collateGetContextTeamRoleMembersQueryResults( QueryResult userRolesContainersQueryResult, WTKeyedMap containerTeamId_containers )
            throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "=> collateGetContextTeamRoleMembersQueryResults - IN" );
        }

        // Build the collection of role members and collect data about each.
        Enumeration e = userRolesContainersQueryResult.getEnumeration();

        Object object = null;

        // Map{User oid : Map{Container : RoleName array}}
        WTKeyedMap roleMemberToContainersRolesMap = new WTKeyedHashMap();
        while ( e.hasMoreElements() ) {
            Object[] row = (Object[]) (Object[]) e.nextElement();

            // The numeric id column comes back as BigDecimal and is narrowed to long.
            long containerTeamId = ( (BigDecimal) row[0] ).longValue();
            Object container = containerTeamId_containers.get( ObjectIdentifier.newObjectIdentifier( ContainerTeam.class, containerTeamId ) );
            // An unreadable container is replaced by a deflated reference. The same container may
            // therefore appear as an object for one caller and as a reference for another.
            if ( !AccessControlHelper.manager.hasAccess( container, AccessPermission.READ ) ) {
                ObjectReference reference = ObjectReference.newObjectReference( (Persistable) container );
                reference.deflate();
                container = reference;
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "   Session user does not have read access for Container: " + container );
                }
            }

            String roleName = (String) row[1];
            OidHolder roleMemberHolder = (OidHolder) row[2];
            // The member oid is rebuilt from the holder's class name and id; the type test below
            // depends on that class name.
            ObjectIdentifier roleMemberPrincipalOid = ObjectIdentifier.newObjectIdentifier( roleMemberHolder.getClassName(), ( (Number) roleMemberHolder.getId() ).longValue() );

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - Query result row: "
                                + " containerTeamIda2a2: " + containerTeamId
                                + "; roleName: " + roleName
                                + "; role member principalOid: " + roleMemberPrincipalOid );
                LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - Container: " + container );
            }

            Set<ObjectIdentifier> principalOids = new HashSet<ObjectIdentifier>();
            // Put roleMember oid in set if the member is a WTUser. If it is a WTGroup, walk its members collecting the WTUser oids
            if ( roleMemberPrincipalOid.getClassname().equals( WTUser.class.getName() ) ) {
                principalOids.add( roleMemberPrincipalOid );

            } else if ( roleMemberPrincipalOid.getClassname().equals( WTGroup.class.getName() ) ) {
                // walk group and collect user oids
                principalOids = flattenGroup( roleMemberPrincipalOid, principalOids );

            } else {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - Expecting a WTUser or WTGroup oid; got oid: " + roleMemberPrincipalOid );
                }

                continue; // skip this principal
            }

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - Number of principal oids: " + principalOids.size() );
            }

            // Loop through user oids updating map
            for ( ObjectIdentifier oid : principalOids ) {
                WTKeyedMap containerRoles = (WTKeyedMap) roleMemberToContainersRolesMap.get( oid );
                if ( containerRoles == null ) {

                    WTKeyedMap containerRolesMap = new WTKeyedHashMap();

                    Collection roles = new ArrayList();
                    roles.add( roleName );

                    if ( LOGGER.isDebugEnabled() ) {
                        StringBuffer sb = new StringBuffer( "collateGetContextTeamRoleMembersQueryResults - New user oid: " + oid );
                        sb.append( "\n    container user member of: " + container );
                        sb.append( "\n    container roles user member of: " + roles );
                        LOGGER.debug( sb.toString() );
                    }

                    containerRolesMap.put( container, roles );

                    roleMemberToContainersRolesMap.put( oid, containerRolesMap );

                } else {
                    Collection roles = (Collection) containerRoles.get( container );
                    if ( roles == null ) {
                        if ( LOGGER.isDebugEnabled() ) {
                            LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - New container for user: " + container );
                        }

                        roles = new ArrayList();
                        containerRoles.put( container, roles );
                    }
                    roles.add( roleName );

                    if ( LOGGER.isDebugEnabled() ) {
                        StringBuffer sb = new StringBuffer( "collateGetContextTeamRoleMembersQueryResults - Existing user oid: " + oid );
                        sb.append( "\n    container user member of: " + container );
                        sb.append( "\n    container roles user member of: " + roles );
                        LOGGER.debug( sb.toString() );
                    }
                }
            }
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "   collateGetContextTeamRoleMembersQueryResults - OUT" );
        }

        return roleMemberToContainersRolesMap;
    }
    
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
                        throw new CheckedOutObjectsError("wt.inf.team.teamResource", teamResource.CO_OBJECTS_REMOVE, args);
                    } else {
                        throw new CheckedOutObjectsError("wt.inf.team.teamResource", teamResource.CO_OBJECTS, args);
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
                String message = WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.DEFAULT_SHARED_TEAM_GUEST_GROUP_DESCRIPTION, null);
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
                    throw new WTException("wt.inf.team.teamResource", teamResource.SHARED_TEAM_IN_USE, null);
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

	/**
	 * Find the first shared container team that has a role principal
	 * that is the given group or has the given group as a member.
	 */
	@Override
	public ContainerTeam findSharedContainerTeamForGroup(WTGroup group, OrgContainer container)
	throws WTException
	{
		ContainerTeam inheritedTeam = null;

		// Access enforcement is off for the scan so that every shared team and role is seen. The
		// old setting is restored in finally, which keeps an enclosing caller's state intact.
		boolean enforceOld = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			// Start scanning down the list							
			Enumeration e = findSharedTeams(container, false/*don't need to check enabled*/);
			// The scan stops at the first team that matches, but all roles of that team are still
			// walked.
			while (e.hasMoreElements() && inheritedTeam == null)
			{
				// Each row is an Object array whose first column is the selected ContainerTeam.
				Object[] ob = (Object[]) e.nextElement();
				ContainerTeam child = (ContainerTeam) ob[0];

				Map roleMap = child.getRolePrincipalMap();
				Object[] keys = roleMap.keySet().toArray();

				for ( int i = 0 ; i < keys.length ; i++ )
				{
					List partici = (List) roleMap.get( keys[i] );

					for ( int j = 0 ; j < partici.size() ; j++ )
					{
						// Every role participant is cast to WTGroup, so a role that holds a user
						// principal throws ClassCastException here.
						WTGroup prin = (WTGroup) (((WTPrincipalReference) partici.get( j )).getPrincipal());

						// Also looks at membership
						if (prin.equals(group) || OrganizationServicesHelper.manager.isMember(prin, group))
						{
							inheritedTeam = child;
						}
					}
				}
			}
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforceOld);			
		}
		return inheritedTeam;
	}

	/**
	 * Find the NFT creator group in the Filter Template Creator role.
	 * 
	 * @return The group, if exists, or null if not.
	 * 
	 * @throws WTException
	 */
	@Override
	public WTGroup findNFTCreatorGroup(OrgContainer container)
	throws WTException
	{
		WTGroup nftGroup = null;

		boolean enforceOld = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			// Only the first role principal map is used; any further maps are ignored.
			QueryResult mapRole = TeamHelper.service.findRolePrincipalMap(Role.toRole("Filter Template Creator"), null, container);
			
			if (mapRole.hasMoreElements())
			{
				RolePrincipalMap map = (RolePrincipalMap) mapRole.nextElement();				
				
				WTPrincipalReference presult = map.getPrincipalParticipant();

				nftGroup = (presult != null) ? (WTGroup) presult.getPrincipal() : null;
			}			
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforceOld);			
		}

		// This check runs after enforcement is restored, so the caller still needs READ on the
		// group that was found.
		AccessControlHelper.manager.checkAccess(nftGroup, AccessPermission.READ);
		
		return nftGroup;
	}

   /**
    * Determines if the session user is an NFT creator, i.e. a member of the
    * group in the Filter Template Creator role. If no NFT group is found,
    * returns false.
    * 
    * The group is looked up without regard to access controls, so any
    * group the user might be in is found.
    */
	@Override
	public boolean isNFTCreator(OrgContainer container) throws WTException
	{
		WTGroup nftGroupAsAdmin = null;

		boolean enforceOld = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			QueryResult mapRole = TeamHelper.service.findRolePrincipalMap(Role.toRole("Filter Template Creator"), null, container);
			
			if (mapRole.hasMoreElements())
			{
				RolePrincipalMap map = (RolePrincipalMap) mapRole.nextElement();				
				
				WTPrincipalReference presult1 = map.getPrincipalParticipant();

				nftGroupAsAdmin = (presult1 != null) ? (WTGroup) presult1.getPrincipal() : null;
			}			

			if (nftGroupAsAdmin != null)
			{
				// Returning here still runs finally, so enforcement is restored.
				return nftGroupAsAdmin.isMember(SessionHelper.getPrincipal());
			}
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforceOld);
		}

		// Also reached when no map exists or the map has no participant.
		return false;
	}
	
	
	@Override
	public Enumeration findSharedTeams(OrgContainer container, boolean enableOnly, String containerTeamName)
	throws WTException
	{
		QuerySpec qs = new QuerySpec();
		int i = qs.appendClassList(ContainerTeam.class,true);
		int[] indexC = { i };

		// Select where containerReference.key=oid
		qs.appendWhere(new SearchCondition(ContainerTeam.class, "containerReference.key", "=", getOid(container)), indexC);
		qs.appendAnd();

		// Select where isShared = true
		qs.appendWhere(new SearchCondition(ContainerTeam.class, "shared", "TRUE"), indexC);

		// When this is false, disabled shared teams are returned too.
		if (enableOnly)
		{
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(ContainerTeam.class, "enabled", "TRUE"), indexC);
		}

		// Select where the container team name is like the given name, '*' as wildcard
		if (containerTeamName != null && !containerTeamName.equals("")) 
		{
			String name = containerTeamName;
			// For example, "Eng*" becomes "Eng%". A percent or underscore already in the name
			// keeps its LIKE meaning.
			name = name.replace('*', '%');
			
			qs.appendAnd();

			ConstantExpression constant = new ConstantExpression(name);
			((ConstantExpression) constant).setUseBind(true);
			qs.appendWhere(new SearchCondition(new ClassAttribute(ContainerTeam.class, "name"), "LIKE", constant), indexC);
		}

		Enumeration qrsht = query(qs).getEnumeration();

		return qrsht;
	}


	@Override
	protected void performStartupProcess() throws ManagerException
	{
		// finally reinstates this context, so the administrator session set below ends with
		// startup.
		SessionContext previousContext = SessionContext.newContext();
		try
		{
			registerAsListener();
			registerEvents();

			StandardManager standardManager = (StandardManager) ManagerServiceFactory.getDefault().getManager(ContainerTeamService.class);
			service = (StandardContainerTeamService) standardManager;
			try
			{
				SessionHelper.manager.setAdministrator();
			}
			catch (UserNotFoundException e)
			{
				// Expected during installation; OK to ignore
				LOGGER.error("Container Team Service: failed to set Administrator (ok if installation)");
				// Returning skips startScheduleQueue, so no schedule starts in that case.
				return;
			}
			catch (WTException wte)
			{
				// Any other WTException aborts startup. UserNotFoundException has to be caught
				// before this broader handler.
				throw new ManagerException(this, wte, "unable to create the CtPeriodicRecomputeQueue");
			}
			//Runs the scheduled queue to start the scheduling of the processes
			startScheduleQueue();
		}
		catch (WTException wtex)
		{
			throw new ManagerException(this, wtex, "Could not initialize Container Team Admin service.");
		}
		catch (Throwable t)
		{
			// Wraps every remaining error, including errors from listener registration and the
			// schedule queue.
			throw new ManagerException(this, t, "Error from listeners.");
		}
		finally
		{
			SessionContext.setContext(previousContext);
		}
	}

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
                throw new WTException("wt.inf.team.teamResource", teamResource.DELETE_CT_IS_IN_USE, objs);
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
              throw new WTException("wt.inf.team.teamResource", teamResource.DOMAIN_ASSOCIATED_WITH_SHARED_TEAM, objs);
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

        // This map gives each entry's folder before the move. The source container is read from
        // that folder, and applicability is then checked against the destination folder.
        WTValuedMap map = fsEvent.getTargetsToSources();
        @SuppressWarnings("rawtypes")
        Set set = changes.entrySet();
        @SuppressWarnings("rawtypes")
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
          WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
          FolderEntry newThing = (FolderEntry) entry.getKeyAsPersistable();
          if (newThing instanceof WTContained) {
            Folder oldThing = (Folder) map.getPersistable(newThing);
            Folder folder = (Folder) entry.getValueAsPersistable();
            WTContainer src = WTContainerServerHelper.getContainer(oldThing, true);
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
                        throw new WTException("wt.inf.team.teamResource", teamResource.WOD_CROSS_ORG_PARTICIPATION_PROHIBITED, null);
                    }
                } else {
                    if (invitedToAnotherOrg(u, parent.getContainerReference())) {
                        throw new WTException("wt.inf.team.teamResource", teamResource.WOD_SUPPLIER_USER_IN_OTHER_ORG, null);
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

	// ==================================================================
	// ================ Management Services start here  =================
	// ==================================================================

	/**
	 * Returns the members of the group that are not in the given set of users.
	 */
	private WTPrincipal[] calculateUsersToRemove(WTGroup group, Set usersToExclude) throws WTException {
		// Every member of the expanded group is cast to WTUser. The Set drops duplicates, and an
		// empty group yields an empty array.
		Enumeration users = OrganizationServicesHelper.manager.members(group, true);
		Set users2Remove = new HashSet();

		while (users.hasMoreElements()) {
			WTUser usr = (WTUser) users.nextElement();
			if (!usersToExclude.contains(usr))
				users2Remove.add(usr);
		}

		WTPrincipal[] toRemove = new WTPrincipal[users2Remove.size()];

		int i = 0;
		for (Iterator iter = users2Remove.iterator(); iter.hasNext();) {
			toRemove[i++] = (WTPrincipal) iter.next();
		}

		return toRemove;
	}

	public static void initialize(WtQueue parent) throws wt.util.WTException {

		WTException wte = null;

		// Both schedules are attempted even if the first fails. If both fail, only the recompute
		// error is thrown.
		if (USE_SCHEDULED_REFRESH_GROUPS) {
			try {
				checkUpdateScheduleEntry(parent, "processRefreshGroups", REFRESH_GROUPS_QUEUE_TIME, -1);
			} catch (Exception e) {

				wte = new wt.util.WTException(e);
			}
		}
		if (USE_SCHEDULED_RECOMPUTE) {
			try {
				checkUpdateScheduleEntry(parent, "recomputeAllCtmedObjects", RECOMPUTE_MEMBERSHIP_QUEUE_TIME, RECOMPUTE_MEMBERSHIP_QUEUE_DAY);
			} catch (Exception e) {
				wte = new wt.util.WTException(e);
			}
		}

		if (wte != null)
			throw wte;

	}

	private static void checkUpdateScheduleEntry(WtQueue parent, String methodName, String scheduleTime, int dayToRun) throws WTException {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkUpdateScheduleEntry for " + parent.getName() + " check method " + methodName);

		// Lookup, deletion and creation run as the administrator, and the new entry is owned by
		// that principal. The previous principal is restored in the finally block.
		WTPrincipal oldPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
		try {
			List scheduledEntries = scheduledEntries(methodName);

			// With exactly one entry, an invalid one is replaced. With zero or several, invalid
			// ones are deleted, and a new entry is added only if none stays valid. An empty list
			// therefore always adds an entry.
			if (scheduledEntries.size() == 1) {

				if (!checkEntry((ScheduleQueueEntry) scheduledEntries.get(0))) {
					deleteEntries(scheduledEntries);
					addEntry(parent, methodName, scheduleTime, dayToRun);
				}
			} else {
				boolean valid = checkEntries(scheduledEntries);
				if (!valid) {
					addEntry(parent, methodName, scheduleTime, dayToRun);
				}
			}
		} finally {
			SessionContext.setEffectivePrincipal(oldPrincipal);
		}
	}

	/**
	 * @param methodName
	 * @return
	 * @throws WTException 
	 */
	private static List<ScheduleQueueEntry> scheduledEntries(String methodName) throws WTException {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService get scheduled entries with method name: " + methodName);
		List<ScheduleQueueEntry> result = new ArrayList();
		QueryResult qr = service.findPreviousEntries(methodName);
		while (qr.hasMoreElements()) {
			result.add((ScheduleQueueEntry) qr.nextElement());
		}

		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService found " + result.size() + " scheduled entries with method name: " + methodName);
		return result;
	}

	/**
	 * Deletes the entries that are no longer valid and tells whether a valid one remains.
	 */
	private static boolean checkEntries(List<ScheduleQueueEntry> entries) throws WTException {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkEntries");
		Iterator iter = entries.iterator();
		List tmp = new ArrayList();

		// Several valid entries are all kept; keeper only records that at least one exists.
		ScheduleQueueEntry keeper = null;
		while (iter.hasNext()) {
			ScheduleQueueEntry entry = (ScheduleQueueEntry) iter.next();
			if (checkEntry(entry)) {
				keeper = entry;
			} else {
				tmp.add(entry);
			}
		}
		deleteEntries(tmp);

		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkEntries found a valid entry ? " + (keeper != null));

		return keeper != null;
	}

	/**
	 * @param entries
	 */
	private static void deleteEntries(List<ScheduleQueueEntry> entries) {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.deleteEntries which are failed or duplicates");

		// All removals share one transaction. On a WTException the error is logged, not thrown,
		// and the rollback in finally undoes every removal. Callers still go on to add an entry.
		Iterator iter = entries.iterator();
		Transaction trx = null;
		try {
			trx = new Transaction();
			trx.start();
			while (iter.hasNext()) {
				ScheduleQueueEntry entry = (ScheduleQueueEntry) iter.next();
				if (LOGGER_QUEUE.isDebugEnabled())
					LOGGER_QUEUE.debug("  >> deleting entry " + entry);

				PersistenceServerHelper.manager.remove(entry);
			}
			trx.commit();
			trx = null;
		} catch (WTException e) {
			LOGGER.error("=> ContainerTeamService.deleteEntries exception occurred " + e);
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * @param entry
	 * @return
	 * @throws WTException 
	 */
	private static boolean checkEntry(ScheduleQueueEntry entry) throws WTException {

		boolean res = false;
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkEntry " + entry);

		StatusInfo si = entry.getStatusInfo();
		String code = si.getCode();
		long now = System.currentTimeMillis();
		if (code.equals("READY")) {
			Timestamp jobTime = entry.getScheduleTime();
			if (jobTime != null && jobTime.getTime() > now)
				res = true;
		}
		// An entry is kept only if it will still fire. That means READY with a future schedule
		// time, or RESCHEDULE with a future reschedule time. Any other status code, or a null
		// time, makes it invalid.
		if (code.equals("RESCHEDULE")) {
			Timestamp jobTime = si.getRescheduleTime();
			if (jobTime != null && jobTime.getTime() > now)
				res = true;
		}
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkEntry entry is valid ? " + res);

		return res;
	}

	/**
	 * @param parent
	 * @param methodName
	 * @throws WTException 
	 */
	private static void addEntry(WtQueue parent, String methodName, String scheduleTime, int dayToRun) throws WTException {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.addEntry: Queue " + parent.getName() + ", method " + methodName);

		MethodContext ctx = MethodContext.getContext(Thread.currentThread());
		WTPrincipal theUser = (WTPrincipal) ctx.getEffectivePrincipal();
		Class argType[] = {};
		Object args[] = new Object[] {};
		Timestamp next = service.calculateScheduleTime(scheduleTime, dayToRun);

		((wt.queue.ScheduleQueue) parent).addEntry(theUser, methodName, CLASSNAME, argType, args, next);
	}

	/**
	 * Find the schedule queue entries that target the given method
	 * @param methodName
	 * @return
	 * @throws WTException
	 */
	private QueryResult findPreviousEntries(String methodName) throws WTException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("=> findPreviousEntries: " + methodName);
		QueryResult result = null;

		QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);
		// This matches on the target method name only, so entries with that name in any schedule
		// queue are counted.
		SearchCondition sc = new SearchCondition(ScheduleQueueEntry.class, "targetMethod", "=", methodName);
		qs.appendWhere(sc, 0);
		QueryResult qr = query(qs);
		result = qr;

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("   findPreviousEntries - OUT: " + result.size());

		return result;
	}

	private static void startScheduleQueue() throws WTException {

		ScheduleQueue schedule = null;
		// Access enforcement is turned off for the lookup and creation, and the original setting
		// is restored in finally.
		boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			schedule = (ScheduleQueue) QueueHelper.manager.getQueue("CtScheduleQueue", ScheduleQueue.class);
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("startScheduleQueue - schedule queue: " + schedule);

			if (schedule == null) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("     Creating schedule queue: CtScheduleQueue");

				((StandardQueueService) ManagerServiceFactory.getDefault().getManager(StandardQueueService.class)).createScheduleQueue("CtScheduleQueue");
			}
		} catch (ObjectIsStaleException ex) {
			schedule = (ScheduleQueue) QueueHelper.manager.getQueue("CtScheduleQueue", ScheduleQueue.class);
		} catch (UniquenessException ex) {
			schedule = (ScheduleQueue) QueueHelper.manager.getQueue("CtScheduleQueue", ScheduleQueue.class);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(origAccess);
		}
	}

	// ================================================================
	// The Recomputation process starts here
	// ================================================================
	public static StatusInfo recomputeAllCtmedObjects() throws WTException {
		return service._recomputeAllCtmedObjects();
	}

	/*
	 * Go through all the objects which have container teams and recalculate the members
	 */
	private StatusInfo _recomputeAllCtmedObjects() throws WTException {
		QuerySpec all = new QuerySpec(ContainerTeamManaged.class);
		// Only objects not marked for delete (markForDelete = 0) are recomputed.
		all.appendSearchCondition(new SearchCondition(ContainerTeamManaged.class, "thePersistInfo" + "." + "markForDelete", "=", Long.valueOf(0)));
		QueryResult qr = PersistenceServerHelper.manager.query(all);
		long oids[] = new long[qr.size()];
		int i = 0;
		while (qr.hasMoreElements()) {
			ContainerTeamManaged wptm = (ContainerTeamManaged) qr.nextElement();
			oids[i++] = ((ObjectIdentifier) wptm.getContainerTeamReference().getKey()).getId();
			recomputeMembership(wptm);
		}

		Timestamp next = calculateScheduleTime(RECOMPUTE_MEMBERSHIP_QUEUE_TIME, RECOMPUTE_MEMBERSHIP_QUEUE_DAY);
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("ContainerTeam.recomputeAllCtmedObjects should run again at " + next);

		// Returning RESCHEDULE with the next time makes the queue run this method again on the
		// weekly slot.
		StatusInfo si = StatusInfo.newStatusInfo("RESCHEDULE");
		try {
			si.setRescheduleTime(next);
			return si;
		} catch (WTPropertyVetoException ie) {
			throw new WTException(ie);
		}
	}

	/*
	 * Go through all the groups which have the refresh flag set, and recalculate the members
	 * of the objects which have those groups.
	 */
	public static StatusInfo processRefreshGroups() throws WTException {
		return service._processRefreshGroups();
	}

	private StatusInfo _processRefreshGroups() throws WTException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("In _processRefreshGroups");
		// Look up all the container teams flagged for refresh
		QuerySpec QTeamGroups = new QuerySpec();
		int refreshIndex = QTeamGroups.appendClassList(wt.inf.team.ContainerTeam.class, false);
		QTeamGroups.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", refreshIndex, false);
		SearchCondition scRefre = new SearchCondition(ContainerTeam.class, "refreshGroups", "TRUE");
		QTeamGroups.appendSearchCondition(scRefre);

		String ctAttName = "containerTeamManagedInfo.containerTeamId.key.id";
		// for these container teams - look up the objects that use them
		QuerySpec QDeps = new QuerySpec();
		QDeps.setAdvancedQueryEnabled(true);
		int depIndex = QDeps.appendClassList(wt.inf.team.ContainerTeamManaged.class, false);
		QDeps.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", depIndex, false);
		QDeps.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", depIndex, false);
		QDeps.appendSelectAttribute(ctAttName, depIndex, false);
		ClassAttribute ctAtts = new ClassAttribute(ContainerTeamManaged.class, ctAttName);
		SubSelectExpression refSub = new SubSelectExpression(QTeamGroups);
		// This selects the managed objects whose container team id is in the set of teams flagged
		// refreshGroups.
		QDeps.appendSearchCondition(new SearchCondition(ctAtts, "IN", refSub));

		// The mark-for-delete access processor filters out objects marked for delete.
		StandardACProcessor processor = new StandardACProcessor(MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER);
		QueryResult qr = PersistenceServerHelper.manager.query(QDeps, processor);
		long ctIDs[] = new long[qr.size()];
		int i = 0;
		while (qr.hasMoreElements()) {
			// Columns come back in the order they were appended: [0] object id, [1] class name,
			// [2] team id. The numeric columns arrive as BigDecimal.
			Object ahRes[] = (Object[]) qr.nextElement();
			String ctClass = (String) ahRes[1];
			long ctOid = ((BigDecimal) ahRes[0]).longValue();
			try {
				Class objectClass = Class.forName(ctClass);
				recomputeMembership(ObjectIdentifier.newObjectIdentifier(objectClass, ctOid), null, null);
			} catch (ClassNotFoundException e) {
				// One unloadable class name aborts the whole run, including any later rows.
				throw new WTException(e);
			}
			ctIDs[i++] = ((BigDecimal) ahRes[2]).longValue();

		}

		// Group refresh always reschedules daily.
		Timestamp next = calculateScheduleTime(REFRESH_GROUPS_QUEUE_TIME, -1);
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("ContainerTeam.recomputeAllCtmedObjects should run again at " + next);

		StatusInfo si = StatusInfo.newStatusInfo("RESCHEDULE");
		try {
			si.setRescheduleTime(next);
			return si;
		} catch (WTPropertyVetoException ie) {
			throw new WTException(ie);
		}
	}

	/**
	 * Parses "hh:mm:AM|PM", for example "02:30:PM". Any parse failure falls back to "01:00:AM": a
	 * bad hour, minute or suffix, a missing token, or a null time. The fallback is itself valid,
	 * so the recursion ends after one step. A dayToRun of -1 means daily; any other value is a
	 * Calendar DAY_OF_WEEK and means weekly.
	 */
	private Timestamp calculateScheduleTime(String time, int dayToRun) {
		long next = 0;
		try {
			StringTokenizer st = new StringTokenizer(time, ":");

			int hr = Integer.valueOf(st.nextToken()).intValue();
			int min = Integer.valueOf(st.nextToken()).intValue();
			String AmPm = st.nextToken();

			if (hr > 12 || min > 60 || (!AmPm.equalsIgnoreCase("AM") && !AmPm.equalsIgnoreCase("PM"))) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Schedule time is not in the proper format.  Setting schedule time to default");
				return calculateScheduleTime("01:00:AM", dayToRun);
			}
			int ap = 1;
			if (AmPm.equalsIgnoreCase("AM"))
				ap = 0;

			GregorianCalendar gc = new GregorianCalendar(WTContext.getContext().getTimeZone(), WTContext.getContext().getLocale());
			// This moves the date to that weekday within the current week, which may be earlier
			// than today; the check below then adds a week.
			if (dayToRun != -1)
				gc.set(GregorianCalendar.DAY_OF_WEEK, dayToRun);
			gc.set(GregorianCalendar.SECOND, 0);
			gc.set(GregorianCalendar.MINUTE, min);
			gc.set(GregorianCalendar.HOUR, hr);
			gc.set(GregorianCalendar.AM_PM, ap);
			next = gc.getTimeInMillis();

			// The calendar starts at the current moment, so a computed time already in the past is
			// pushed forward by one period. Daily example: at 16:00, "02:30:PM" gives today 14:30,
			// which has passed, so the result is tomorrow 14:30.
			if (next < System.currentTimeMillis()) {
				if (dayToRun == -1)
					next = next + (24 * 60 * 60 * 1000);
				else
					next = next + (7 * 24 * 60 * 60 * 1000);
			}

		} catch (Exception e) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Schedule time is not in the proper format.  Setting schedule time to default");
			return calculateScheduleTime("01:00:AM", dayToRun);
		}

		return new Timestamp(next);
	}

	private void fixInternalOrgGroups(WTUser wtuser, ContainerTeamManaged wptm) throws WTException {

		if (!ContainerTeamHelper.useOrgGroups()) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("   skipping fixInternalOrgGroups for: " + " user = " + wtuser.getName() + ", " + "container: " + wptm.getName());
			return;
		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("=> fixInternalOrgGroups: " + " user = " + wtuser.getName() + ", container: " + wptm.getName());

		WTOrganization wto = getOrganization(wtuser);

		/* get the name of the user's organization or use an empty string */

		String wptoName = ""; /* empty string is not equal to anything */
		if (wto != null) {
			wptoName = wto.getName();
		}

		boolean present = false;
		// cycle through the organization groups, add or remove the user as necessary
		WTOrganization oldOrg = null;
		// The user's previous organization is known only inside a transaction whose context holds
		// the OLD_ORGANIZATION_OF_USER map.
		if (Transaction.getCurrentTransaction() != null) {
			WTKeyedMap userOldOrgMap2 = (WTKeyedMap) Transaction.getInContext(StandardOrganizationServicesManager.OLD_ORGANIZATION_OF_USER, false, false);
			if (userOldOrgMap2 != null) {
				oldOrg = (WTOrganization) userOldOrgMap2.get(wtuser);
			}
		}

		Enumeration ctOrgGroups = findContainerTeamGroups(wptm, "orgs");

		while (ctOrgGroups.hasMoreElements()) {
			WTGroup wptg = (WTGroup) ctOrgGroups.nextElement();
			WTOrganization groupOrg = OrganizationServicesHelper.manager.getOrganization(ContainerTeamHelper.getDisplayName(wptg),
					WTContainerHelper.service.getExchangeContainer().getContextProvider());

			String groupName = ContainerTeamHelper.getDisplayName(wptg);
			// Org groups are matched by display name against the organization name.
			if (groupName.equals(wptoName)) {
				present = true;
				addUserToOrgGroup(wtuser, groupOrg, wptm, wptg);
			}
			/* otherwise remove the user from the old organization's group,
				 * or from any other group when the old organization is unknown */
			else if (oldOrg == null || groupName.equals(oldOrg.getName())) {
				removeUserFromOrgGroup(wtuser, groupOrg, wptm, wptg);
			}
		}

		// If no existing group matched, the group named by getOrgGroupName is created or fetched
		// in the container team, and the user is added to it.
		if (wto != null && !present) { /* check if group exists, if not then create it and  add user to it */

			String groupName = getOrgGroupName(wto);

			WTGroup wtg = createAndOrGetGroup(getContainerTeam(wptm), "orgs", groupName);
			addUserToOrgGroup(wtuser, wto, wptm, wtg);

		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("   fixInternalOrgGroups - OUT");
	}

    /**
     * Mails an invitation to users and keeps the team's INVITED group in step. When member is
     * given, each user replaces the member at the same index.
     */
    private void sendInvite(final ContainerTeamManaged containerTeamManaged, final ContainerTeam team,
            final WTList users, final Vector member, final boolean isContainerTeamInvitation,
            final boolean isSharedInvites)
            throws WTException, WTPropertyVetoException {
        // When invitation e-mail is switched off, nothing is sent and the INVITED group is left
        // unchanged.
        if (!SEND_INVITATION_EMAIL) {
            return;
        }
        boolean removeMember = true;
        if (member == null) {
            removeMember = false;
        }
        // Shared invitations are sent whatever the container's state. Otherwise the container must
        // be RUNNING with invitations switched on.
        if ((isSharedInvites) || (((containerTeamManaged.getCtmState()).equals(ContainerTeamManagedState.RUNNING))
                && (containerTeamManaged.isSendInvitations()))) {
            final WTUser inviter = (WTUser) SessionHelper.manager.getPrincipal();
            WTUser teamOwner = null;
            // A shared team's owner comes from the team's ownership; otherwise the container's
            // owner is used.
            if (team.isShared()) {
                teamOwner = (WTUser) team.getOwnership().getOwner().getObject();
            } else if (containerTeamManaged != null) {
                teamOwner = ((WTUser) containerTeamManaged.getOwner());
            }

            CollectionsHelper.inflate(users);

            final WTGroup inviteeGroup = findGroup(team, "membershipGroups", "INVITED");
            Set allInvitees = null;
            // With more than one user, the group's members are read once into a set rather than
            // calling isMember for each user; a single user is checked directly.
            if (users.size() > 1) {
                allInvitees = new HashSet();
                for (final Enumeration en = inviteeGroup.members(); en.hasMoreElements();) {
                    allInvitees.add((WTUser) en.nextElement());
                }
            }

            final WTDistributionList distributionList = new WTDistributionList();
            boolean isEmailTarget = true;
            WTPrincipalReference leadWTUserRef = null;
            WTPrincipalReference prodMemberRef = null;
            WTUser prodMember = null;

            final Set<WTUser> inviteesToAddSet = new HashSet<>();
            final Set<WTUser> inviteesToRemoveSet = new HashSet<>();

            for (int i = 0; i < users.size(); i++) {
                final WTUser invitedUser = (WTUser) ((ObjectReference) users.get(i)).getObject();
                boolean alreadyInGroup = false;

                if (allInvitees == null) {
                    alreadyInGroup = inviteeGroup.isMember(invitedUser);
                } else {
                    alreadyInGroup = allInvitees.contains(invitedUser);
                }
                // The inviter is never mailed. A user already in the INVITED group is skipped
                // unless this is a replacement or a shared invitation.
                if ((invitedUser.equals(inviter))
                        || ((alreadyInGroup) && (!(removeMember)) && (!(isSharedInvites)))) {
                    continue;
                }

                distributionList.addPrincipal(invitedUser);
                if (!(alreadyInGroup)) {
                    inviteesToAddSet.add(invitedUser);
                }

                // member is read by the same index as users, so it must hold at least as many
                // entries as users, with each replaced member at the position of its replacement.
                if (removeMember) {
                    prodMember = (WTUser) member.get(i);
                    if (inviteeGroup.isMember(prodMember)) {
                        inviteesToRemoveSet.add(prodMember);
                    }
                }

                // Only the first user that gets past the skip test becomes the lead invitee named
                // in the mail, and only that user's replaced member goes into prodMemberRef; later
                // users are just added to the distribution list.
                if (!(isEmailTarget)) {
                    continue;
                }
                isEmailTarget = false;
                leadWTUserRef = WTPrincipalReference.newWTPrincipalReference(invitedUser);
                if (!(removeMember)) {
                    continue;
                }
                prodMemberRef = WTPrincipalReference.newWTPrincipalReference(prodMember);
            }

            // Invited-group additions and removals are gathered during the loop and applied in one
            // call each.
            if (inviteesToAddSet.size() > 0) {
                final WTPrincipal allInviteesArray[] = new WTPrincipal[inviteesToAddSet.size()];
                int idx = 0;
                for (final WTUser u : inviteesToAddSet) {
                    allInviteesArray[idx] = u;
                    idx++;
                }
                OrganizationServicesHelper.manager.addMembers(inviteeGroup, allInviteesArray);
            }

            if (inviteesToRemoveSet.size() > 0) {
                final WTPrincipal removeMembersArray[] = new WTPrincipal[inviteesToRemoveSet.size()];
                int idx = 0;
                for (final WTUser u : inviteesToRemoveSet) {
                    removeMembersArray[idx] = u;
                    idx++;
                }
                OrganizationServicesHelper.manager.removeMembers(inviteeGroup, removeMembersArray);
            }

            // isEmailTarget is still true only when every user was skipped; then no mail is sent,
            // and the group changes above are empty.
            if (isEmailTarget) {
                return;
            }

            final TemplateEmailNotification te = new TemplateEmailNotification(distributionList);

            final Object args[] = new Object[1];
            // Subject key 37 is used for replacement invitations and 36 for plain ones; both
            // insert the container name.
            if (removeMember) {

                args[0] = containerTeamManaged.getName();
                te.setSubjectResource("wt.inf.team.teamResource");
                te.setSubjectMessageKey("37");
                te.setSubjectInserts(args);
            } else {

                args[0] = containerTeamManaged.getName();
                te.setSubjectResource("wt.inf.team.teamResource");
                te.setSubjectMessageKey("36");
                te.setSubjectInserts(args);
            }

            final InvitationTemplateProcessor itp = new InvitationTemplateProcessor();
            itp.setContainerTeam(team.getName());
            itp.setContainerOwner(teamOwner.getFullName());
            itp.setContainerOwnersEmail(teamOwner.getEMail());
            itp.setContainerName((String) args[0]);
            itp.setContainerRef(WTContainerRef.newWTContainerRef(containerTeamManaged));
            itp.setContainerOrg(WTContainerHelper.service.getOrgContainer(containerTeamManaged).getName());

            itp.setInvitersOrg(inviter.getOrganizationName());
            itp.setInviteeRef(WTPrincipalReference.newWTPrincipalReference(leadWTUserRef));
            if (removeMember) {
                itp.setReplacedUserRef(WTPrincipalReference.newWTPrincipalReference(prodMemberRef));
            }
            WTUser aUser = (WTUser) leadWTUserRef.getObject();
            itp.setInvitedEmail(aUser.getEMail());
            // A shared team's own invitation message is used only when this is not a container
            // team invitation.
            if ((isContainerTeamInvitation) || (!(team.isShared()))) {
                itp.setInvitationMessage(containerTeamManaged.getInvitationMsg());
            } else {
                itp.setInvitationMessage(team.getSharedTeamInvitationMsg());
            }

            itp.setContainerInviter(inviter.getFullName());
            itp.setContainerInvitersEmail(inviter.getEMail());
            itp.setContainerStartDate(containerTeamManaged.getActualStart());

            te.setTemplateProcessor(itp);

            // Replacement and plain invitations each have a shared-team form, which is used only
            // when the team is shared and this is not a container team invitation.
            if ((!(isContainerTeamInvitation)) && (team.isShared())
                    && (!(removeMember))) {
                te.setTemplate(TemplateName.getContainerTeam("SharedTeamInvitation"));
            } else if ((!(isContainerTeamInvitation)) && (team.isShared())
                    && (removeMember)) {
                te.setTemplate(TemplateName.getContainerTeam("SharedTeamReplacementInvitation"));
            } else if (removeMember) {
                te.setTemplate(TemplateName.getContainerTeam("ContainerReplacementInvitation"));
            } else {
                te.setTemplate(TemplateName.getContainerTeam("ContainerInvitation"));
            }
            String sender = DEFAULT_SENDER_EMAIL;
            String inviterEmail = null;

            try {
                inviterEmail = inviter.getEMail();
                if (inviterEmail != null) {
                    InternetAddress inviterAddress = new InternetAddress(inviterEmail);
                    sender = inviterAddress.getAddress();
                }
            } catch (AddressException e) {
                e.printStackTrace();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

            // The default sender stays when the inviter's address fails to parse. No sender is set
            // when the inviter has no e-mail at all.
            if (inviterEmail != null) {
                te.setSender(sender);
            }
            NotificationHelper.manager.send(te);
            // The shared-invitation key is removed from the method context only after a mail is
            // sent; the early returns leave it in place.
            if (isSharedInvites) {
                MethodContext.getContext().remove(SEND_SHARED_INVITATIONS);
            }
        }
    }

    /**
     * Builds one-element parallel lists so that sendInvite treats the replacement as index 0.
     * Errors are printed and not passed on.
     */
    private void sendReplaceInvitation(final ContainerTeam contextTeam, final WTUser replacementWTUser,
            final WTUser replacedWTUser) {
        try {
            final WTList newMembers = new WTArrayList();
            newMembers.add(replacementWTUser);
            final Vector oldMembers = new Vector();
            oldMembers.add(replacedWTUser);
            final List teamManagedObjs = findContainersForTeam(contextTeam);
            final int numberOfTeamManagedOjbs = teamManagedObjs.size();
            // The replaced user is removed from the invited group even when no mail is sent.
            for (int ii = 0; ii < numberOfTeamManagedOjbs; ii++) {
                final ContainerTeamManaged ctm = (ContainerTeamManaged) teamManagedObjs.get(ii);
                WTGroup inviteeGroup = findGroup(contextTeam, "membershipGroups", "INVITED");
                if (inviteeGroup.isMember(replacedWTUser)) {
                    DirectoryHelperSvr.removeMember(inviteeGroup, replacedWTUser);
                }
                // A shared team is used by several containers, so its replacement mail goes out
                // once, for the first running container that sends invitations, and the loop then
                // stops.
                if (((ctm.getCtmState()).equals(ContainerTeamManagedState.RUNNING)) && (ctm.isSendInvitations())) {
                    sendInvite(ctm, contextTeam, newMembers, oldMembers, !(contextTeam.isShared()), false);

                    if (contextTeam.isShared()) {
                        break;
                    }
                }
            }
        } catch (WTPropertyVetoException e) {
            e.printStackTrace();
        } catch (WTException e2) { e2.printStackTrace(System.err); }
    }

    /**
     * Finds the ContainerTeamManaged objects whose container team maps one of the user's parent
     * groups under roleGroups.
     */
    private QueryResult findContainerTeamManagedObjects(final WTUser user)
            throws WTException {
        Map<ObjectIdentifier, WTGroup> allGroups = null;

        // Access enforcement is switched off only while the parent groups are read and is restored
        // in finally, even on failure.
        boolean relax = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            allGroups = OrganizationServicesHelper.manager.parentGroupMap(user);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(relax);
        }

        Object[] ids = allGroups.keySet().toArray();

        // Returns an empty result when the user is in no group, so the query never gets an empty
        // id list.
        if (ids.length == 0) {
            return new QueryResult();
        }

        final long oids[] = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            oids[i] = ((ObjectIdentifier) ids[i]).getId();
        }

        final QuerySpec query = new QuerySpec();
        final int ctmMemberIdx = query.appendClassList(ContainerTeamManaged.class, true);

        // The subquery selects the team ids of role-principal mappings whose principal is one of
        // the user's parent groups and whose role is roleGroups. The user's own id is not in the
        // list, so only membership through a group counts.
        QuerySpec rolePrincipalMapEntries = new QuerySpec();
        final int rpmIdx = rolePrincipalMapEntries.appendClassList(RolePrincipalMap.class, false);
        final String[] rolePrincipalMapAttr = {
                "theWTRoleHolder2Reference.key.id"
        };

        rolePrincipalMapEntries.appendSelectAttribute(rolePrincipalMapAttr[0], rpmIdx, false);

        rolePrincipalMapEntries
                .appendWhere(
                        new SearchCondition(RolePrincipalMap.class, "principalParticipant.key.id", oids),
                        new int[] { rpmIdx });
        rolePrincipalMapEntries.appendAnd();
        rolePrincipalMapEntries.appendWhere(
                new SearchCondition(RolePrincipalMap.class, "role", "=", "roleGroups", true), new int[] { rpmIdx });

        query.appendWhere(new SearchCondition(
                new ClassAttribute(ContainerTeamManaged.class, "containerTeamManagedInfo.containerTeamId.key.id"),
                "IN", new SubSelectExpression(rolePrincipalMapEntries)), ctmMemberIdx);
        // Advanced query mode is turned on because the where clause uses a subselect.
        query.setAdvancedQueryEnabled(true);
        QueryResult qr = PersistenceServerHelper.manager.query(query);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found " + qr.size() + " ContainerTeamManaged objects that use " + user.getName());
        }
        return qr;
    }

    /**
     * Returns the principals from principalList to act on for the role's group. It is empty when
     * an argument is null or empty, or when the team has no group for the role.
     */
    private List<WTPrincipal> trimExplicitMembers(ContainerTeam team, List<WTPrincipal> principalList, Role role,
            addOrRemove cmd) throws WTException {
        if ((team == null) || (role == null) || (principalList == null) || (principalList.isEmpty())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("=> trimExplicitMembers: principalList null or empty, or team or role null.");
            }
            return new ArrayList();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> trimExplicitMembers: team =" + team.getName() + " role = " + role.toString());
        }

        WTGroup roleGroup = findGroup(team, "roleGroups", role.toString());

        if (roleGroup == null) {
            return new ArrayList();
        }

        // Going through a HashSet drops duplicates and does not keep the order of principalList.
        Set currentPrincipals = new HashSet(principalList);

        Enumeration explicitMembers = OrganizationServicesHelper.manager.members(roleGroup, false);

        Set explicitMembersSet = new HashSet(Collections.list(explicitMembers));

        currentPrincipals.removeAll(explicitMembersSet);

        // For REMOVE the result is the principals that are already explicit members. For example,
        // list {A, B, C} and explicit members {B, D} give {A, C} for ADD and {B} for REMOVE.
        if (cmd == addOrRemove.REMOVE) {
            explicitMembersSet = currentPrincipals;
            currentPrincipals = new HashSet(principalList);
            currentPrincipals.removeAll(explicitMembersSet);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   trimExplicitMembers - " + currentPrincipals.size() + " principals in trimmed list.");
        }

        return new ArrayList(currentPrincipals);
    }

    /**
     * Returns only the principals mapped into the container's team that are groups; mappings with
     * no principal and user principals are skipped.
     */
    private Enumeration findExternalGroups(ContainerTeamManaged ctm) throws WTException {
        Vector result = new Vector();
        QuerySpec qs = new QuerySpec(RolePrincipalMap.class, RolePrincipalLink.class);

        QueryResult qr = PersistenceHelper.manager.navigate(getContainerTeam(ctm), "theRolePrincipalMap", qs, true);

        while (qr.hasMoreElements()) {
            RolePrincipalMap rolePrincipalMap = (RolePrincipalMap) qr.nextElement();
            WTPrincipalReference principalRef = rolePrincipalMap.getPrincipalParticipant();
            if (principalRef != null) {

                WTPrincipal principal = (WTPrincipal) principalRef.getObject();
                if (principal instanceof WTGroup) {
                    result.addElement(principal);
                }
            }
        }
        return result.elements();
    }

    /**
     * Returns the team's group of this name under nodeName, creating it and linking it into the
     * team and container groups when it does not exist yet.
     */
    private WTGroup createAndOrGetGroup(ContainerTeam team, String nodeName, String groupName) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> createAndOrGetGroup: " + team.getName() + ", node name = " + nodeName + ", group name = "
                    + groupName);
        }
        WTGroup group = null;

        WTGroup foundGroup = findGroup(team, nodeName, groupName);
        if (foundGroup == null) {
            Transaction trx = new Transaction();

            try {
                trx.start();
                group = WTGroup.newWTGroup(groupName);

                if (nodeName.equals("roleGroups")) {
                    try {
                        group.setDescription(Role.toRole(groupName).getShortDescription());
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }

                List ctms = findContainersForTeam(team);
                // A shared team's group lives in its organization container and is added to the
                // same-named group of each container's own team.
                if (team.isShared()) {

                    DirectoryHelperSvr.createInternalGroup(group, (OrgContainer) team.getContainer());
                    int count = ctms.size();
                    for (int i = 0; i < count; i++) {
                        ContainerTeamManaged ctm = (ContainerTeamManaged) ctms.get(i);
                        if (ctm.getContainerTeamReference() != null) {
                            ContainerTeam ct = (ContainerTeam) ctm.getContainerTeamReference().getReadOnlyObject();
                            WTGroup mappedGroup = findGroup(ct, nodeName, groupName);
                            if (mappedGroup != null) {
                                OrganizationServicesHelper.manager.addMember(mappedGroup, group);
                            }
                        }
                    }
                } else {

                    // A team that is not shared takes its first container as the group's home, so
                    // the list must not be empty here. The shared team's group of the same name is
                    // nested inside the new group.
                    ContainerTeamManaged ctm = (ContainerTeamManaged) ctms.get(0);

                    DirectoryHelperSvr.create(group, ctm);
                    if (ctm.getSharedTeamReference() != null) {
                        WTGroup mappedGroup = findGroup((ContainerTeam) ctm.getSharedTeamReference().getObject(),
                                nodeName, groupName);
                        if (mappedGroup != null) {
                            OrganizationServicesHelper.manager.addMember(group, mappedGroup);
                        }
                    }
                }

                // The new group is nested in the team's top-level roleGroups group, or in its orgs
                // group when org groups are in use.
                if (nodeName.equals("roleGroups")) {
                    WTGroup parentGroup = findContainerTeamGroup(team, null, "roleGroups");
                    OrganizationServicesHelper.manager.addMember(parentGroup, group);
                } else if ((nodeName.equals("orgs")) && (ContainerTeamHelper.useOrgGroups())) {
                    WTGroup parentGroup = findContainerTeamGroup(team, null, "orgs");
                    OrganizationServicesHelper.manager.addMember(parentGroup, group);
                    if (team.isShared()) {
                        createAdHocsForSharedOrgGroup(group, team);
                    }
                }

                try {
                    dispatchVetoableMultiObjectEvent(ctms, "CREATE_CONTEXT_TEAM_GROUP", team, group);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }

                // Clearing trx after commit stops the finally block from rolling back; any earlier
                // exit leaves trx set, and the transaction is rolled back.
                trx.commit();
                trx = null;
            } catch (WTException e) {
                e.printStackTrace();
            } finally {
                if (trx != null)
                    trx.rollback();
            }
        } else {
            group = foundGroup;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   createAndOrGetGroup - OUT: " + groupName + ", oid = " + getOid(group));
        }

        return group;
    }

    /**
     * With a null nodeName, groupName picks the team's top-level roleGroups or orgs group.
     * Otherwise it searches the groups under nodeName. Names match case-insensitively, the first
     * match wins, and null means none was found.
     */
    protected WTGroup findGroup(ContainerTeam team, String nodeName, String groupName) throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "=> findGroup: " + team.getName() + ", node name = " + nodeName + ", group name = " + groupName);
        }
        WTGroup returnedValue = null;
        Enumeration groups = null;
        if (nodeName == null) {

            ObjectVector principals = new ObjectVector();
            Map rolePrincipalMap = team.getRolePrincipalMap();

            if ("roleGroups".equalsIgnoreCase(groupName)) {
                findContainerTeamPrincipals(rolePrincipalMap, "roleGroups", principals, false);
                groups = principals.elements();
            } else if (("orgs".equalsIgnoreCase(groupName)) && (ContainerTeamHelper.useOrgGroups())) {
                findContainerTeamPrincipals(rolePrincipalMap, "orgs", principals, false);
                groups = principals.elements();
            }
        } else {

            groups = findContainerTeamGroups(team, nodeName);
        }
        if (groups != null) {
            while (groups.hasMoreElements()) {
                WTGroup group = (WTGroup) groups.nextElement();
                if (groupName.equalsIgnoreCase(group.getName())) {
                    returnedValue = group;
                    break;
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   findGroup - OUT: " + groupName + ", oid = " + getOid(returnedValue));
        }
        return returnedValue;
    }

    private String getRoleGroupName(Role role) throws WTException {
        return role.toString();
    }

    /**
     * Example: an organization whose object id is 12345 gives 12345_ORG.
     */
    private String getOrgGroupName(WTOrganization organization) throws WTException {
        return getOid(organization).getId() + "_ORG";
    }

    /**
     * Returns the ContainerTeam identifiers whose role-principal mappings name the group or any of
     * its parent groups.
     */
    private Set findContainerTeams(WTGroup group) throws WTException {
        Map map = null;
        boolean restriction = SessionServerHelper.manager.setAccessEnforced(false);
        long ids[] = null;
        try {
            map = OrganizationServicesHelper.manager.parentGroupMap(group);
            // One extra slot holds the group's own id, so teams that map the group directly are
            // found as well as teams that map one of its parent groups.
            ids = new long[map.size() + 1];
            Object keys[] = map.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                ids[i] = ((ObjectIdentifier) keys[i]).getId();
            }
            ids[map.size()] = PersistenceHelper.getObjectIdentifier((Persistable) group).getId();
        } finally {
            SessionServerHelper.manager.setAccessEnforced(restriction);
        }
        String objIdentifierKey = ".key.id";
        String selectAttr = "theWTRoleHolder2Reference" + objIdentifierKey;
        String whereAttr = "principalParticipant" + objIdentifierKey;
        String classnameAttr = "theWTRoleHolder2Reference.key.classname";

        QuerySpec qs = new QuerySpec();
        int rpmIdx = qs.appendClassList(RolePrincipalMap.class, false);
        qs.appendSelectAttribute(selectAttr, rpmIdx, false);

        SearchCondition sc1 = new SearchCondition(RolePrincipalMap.class, whereAttr, ids);
        qs.appendSearchCondition(sc1);
        qs.appendAnd();

        // The class name is written into the statement as a literal rather than a bind parameter.
        ConstantExpression ce = new ConstantExpression(ContainerTeam.class.getName());
        ce.setUseBind(false);
        SearchCondition sc2 = new SearchCondition(new ClassAttribute(RolePrincipalMap.class, classnameAttr),
                "=", ce);
        qs.appendSearchCondition(sc2);

        // Query results are filtered by the mark-for-delete access controller.
        StandardACProcessor processor = new StandardACProcessor(
                MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER);
        QueryResult queryResult = PersistenceServerHelper.manager.query(qs, processor);

        // Presizes the set for the default 0.75 load factor so it does not rehash; for example, 30
        // rows give a capacity of 41.
        int size = (int) (queryResult.size() / 0.75D + 1.0D);

        WTSet returnValue = new WTHashSet(size);
        ObjectIdentifier oid = null;
        while (queryResult.hasMoreElements()) {
            Object tuple[] = (Object[]) (Object[]) queryResult.nextElement();
            if (tuple[0] != null) {
                long id = ((BigDecimal) tuple[0]).longValue();
                oid = ObjectIdentifier.newObjectIdentifier(ContainerTeam.class, id);
            }
            returnValue.add(oid);
        }

        return returnValue;
    }

    private WTOrganization getOrganization(WTUser user)
            throws WTException {
        boolean restriction = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return OrganizationServicesHelper.manager.getOrganization(user);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(restriction);
        }
    }

    /**
     * Returns null for null, the key of a reference, or the identifier of a persistable. A
     * principal with no identifier yet is inflated first.
     */
    protected ObjectIdentifier getOid(Object obj)
            throws WTException {
        if (obj == null) {
            return null;
        }

        if (obj instanceof ObjectReference) {
            return (ObjectIdentifier) ((ObjectReference) obj).getKey();
        }
        if ((obj instanceof WTPrincipal)
                && (PersistenceHelper.getObjectIdentifier((Persistable) obj) == null)) {
            obj = OrganizationServicesHelper.manager.inflate((WTPrincipal) obj);
        }

        return PersistenceHelper.getObjectIdentifier((Persistable) obj);
    }

    /**
     * Joins the display identities with the resource 50 separator, preceded by a single leading
     * space, and consumes the query result.
     */
    private String getStringOfObjectIdentities(QueryResult result)
            throws WTException {
        String identities = " ";
        Persistable persistable = null;
        int count = 0;
        while (result.hasMoreElements()) {
            persistable = (Persistable) result.nextElement();
            if (++count > 1) {
                identities = identities + WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.IDENTITY_STRING_DELIMITER, null);
            }
            identities = identities + IdentityFactory.getDisplayIdentity(persistable);
        }
        return identities;
    }

    private String showList(List theList)
            throws WTException {
        int size = theList.size();
        StringBuffer listbuf = new StringBuffer();
        listbuf.append("[");
        for (int i = 0; i < size; i++) {
            listbuf.append(getName(theList.get(i)));
            if (i < size - 1) {
                listbuf.append(", ");
            }
        }
        listbuf.append("]");
        return listbuf.toString();
    }

    /**
     * Containers are shown by name, other persistables by object id, null as "null" and anything
     * else by toString.
     */
    private String getName(Object obj)
            throws WTException {
        String toReturn = null;
        if (obj == null) {
            toReturn = "null";
        } else if (obj instanceof WTContainer) {
            toReturn = ((WTContainer) obj).getName();
        } else if (obj instanceof Persistable) {
            toReturn = getOid(obj).toString();
        } else {
            toReturn = obj.toString();
        }
        return toReturn;
    }

    /**
     * Updates the container team name to match a renamed container
     * @param container
     * @throws WTException 
     */
    private void updateContainerTeamName(WTContainer container) throws WTException {
        if (!(container instanceof ContainerTeamManaged))
            return;
        boolean oldEnforce = false;
        // Enforcement is switched off so the session user's rights do not block reading or
        // renaming the team; the finally block restores the previous value rather than true, so
        // callers that had it off keep it off.
        oldEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            ContainerTeamManaged obj = (ContainerTeamManaged) container;
            ContainerTeam ct = getContainerTeam(obj, false);
            if (ct == null)
                return;

            String containerName = IdentityFactory.getDisplayIdentity(container).toString();
            String teamName = ct.getName();
            // A team marked for delete carries its object id after its name, so the id is appended
            // to both sides before comparing; a team named "Alpha" with id 4711 is then expected
            // to be "Alpha4711".
            if (DeleteHelper.isMarkedForDelete(ct)) {
                containerName += PersistenceHelper.getObjectIdentifier(ct).idAsString();
                teamName += PersistenceHelper.getObjectIdentifier(ct).idAsString();
            }

            if (containerName != null && containerName.equals(teamName))
                return;

            Transaction t = new Transaction();
            try {
                t.start();
                ContainerTeamIdentity id = (ContainerTeamIdentity) ct.getIdentificationObject();
                id.setName(containerName);
                ct = (ContainerTeam) IdentityHelper.service.changeIdentity(ct, id);
                t.commit();
                // Clearing t marks the commit as done; any exception before this leaves t set and
                // the finally block rolls back.
                t = null;
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            } finally {
                if (t != null) {
                    t.rollback();
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(oldEnforce);
        }
    }

    /**
     * renames the container team node within the container's New ldap subtree
     * @param oid
     * @throws WTException 
     */
    public static final void renameLDAPnode(ObjectIdentifier oid) throws WTException {
        ContainerTeamManaged ctm = null;
        try {
            // A container deleted before this runs is skipped silently; the exception is only
            // logged when debugging.
            ctm = (ContainerTeamManaged) PersistenceServerHelper.manager.restore(oid);
        } catch (ObjectNoLongerExistsException e) {
            if (DEBUG) {
                if (DebugProperties.isException(StandardContainerTeamService.class)) {
                    LOG.exception(e, true);
                }
            }

            return;
        }
        // The registered manager is cast to this class to reach the private instance method.
        StandardContainerTeamService svc = (StandardContainerTeamService) ManagerServiceFactory.getDefault()
                .getManager(ContainerTeamService.class);
        svc.renameLDAPnode(ctm);
    }

    /**
     * renames the container team node within the container's New ldap subtree
     * @param ctm
     * @throws WTException 
     */
    private void renameLDAPnode(ContainerTeamManaged ctm) throws WTException {
        ContainerTeam ct = getContainerTeam(ctm);
        boolean enforceEnabled = false;
        enforceEnabled = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            String newName = null;
            String oldName = null;
            // The direction of the rename follows the delete mark: a marked team moves from its
            // plain name to the id-suffixed name, an unmarked one moves back from the suffixed
            // name to the plain name.
            if (DeleteHelper.isMarkedForDelete(ct)) {
                newName = getDeletedTeamName(ct);
                oldName = ct.getName();
            } else {
                oldName = getDeletedTeamName(ct);
                newName = ct.getName();
            }

            // If a node already has the target name, nothing is renamed, so repeating the call
            // after a successful rename is harmless.
            DirectoryInfrastructureNode newnode = getNode(ct, newName);
            if (newnode != null) {
                if (DEBUG && DebugProperties.isReport(this))
                    LOG.report("StandardContainerTeamService --> New node named \"" + newName
                            + "\" already existed for team: " + ct);
                return;
            }
            DirectoryInfrastructureNode oldnode = getNode(ct, oldName);
            // A missing node under the old name is only reported when debugging; the method
            // returns without error.
            if (oldnode == null) {
                if (DEBUG && DebugProperties.isReport(this))
                    LOG.report("StandardContainerTeamService --> Could not find team node for old name: " + oldName);
                return;
            }
            OrganizationServicesHelper.manager.rename(oldnode, newName);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforceEnabled);
        }
    }

    /**
     * Must build the same suffix as updateContainerTeamName so the directory node and the team
     * name agree, e.g. "Alpha" with id 4711 gives "Alpha4711".
     */
    private String getDeletedTeamName(ContainerTeam ct) {
        return ct.getName() + PersistenceHelper.getObjectIdentifier(ct).idAsString();
    }

    private DirectoryInfrastructureNode getNode(ContainerTeam ct, String name) throws WTException {
        // The lookup is scoped to the container's subtree and to a node keyed by the team's class
        // name, so two containers with equally named teams resolve to different nodes.
        DirectorySubtree ds = WTContainerHelper.service.getSubtree(ct.getContainer());
        ds.addNode(ct.getClass().getName(), DirectoryInfrastructureNode.class);
        DirectoryContextProvider dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider(ds);
        return OrganizationServicesHelper.manager.getNode(name, dcp);
    }

    /**
     * Terminates an enumeration (typically from a query) of WfProcess objects
     * @param enumProcesses
     * @throws WTException 
     */
    private void terminateProcesses(Enumeration enumProcesses) throws WTException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Enter terminateWorkflows");
        }

        while (enumProcesses.hasMoreElements()) {
            WfProcess process = (WfProcess) enumProcesses.nextElement();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Terminating " + process.getName() + " workflow.  Workflow state was "
                        + process.getState().toString());
            }

            // Each process gets the TERMINATE transition in turn; an exception stops the loop and
            // leaves the remaining processes untouched.
            WfEngineHelper.service.changeState(process, WfTransition.TERMINATE);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("End terminateWorkflows");
        }
    }

    public static boolean getUseAllGroup() {
        return USE_ALL_GROUP;
    }

    /* Method sets the default add hoc acl for each contained object */
    private WTCollection setDefaultAdHocAcl(WTCollection contentSet) throws WTException, ClassNotFoundException {
        // Ok because keyed on Folder
        WTKeyedHashMap folderMap = new WTKeyedHashMap(WTValuedHashMap.getInitialCapacity(contentSet.size()));
        // Contents are grouped by their folder so each folder's ACL is copied once for all of its
        // objects; every element must be both WTContained and Foldered.
        Iterator contents = contentSet.persistableIterator();
        while (contents.hasNext()) {
            WTContained content = (WTContained) contents.next();
            Folder folder = FolderHelper.getFolder((Foldered) content);
            if (folderMap.containsKey(folder)) {
                WTCollection folderSet = (WTCollection) folderMap.get(folder);
                folderSet.add(content);
                folderMap.put(folder, folderSet);
            } else {
                WTCollection folderSet = new WTArrayList();
                folderSet.add(content);
                folderMap.put(folder, folderSet);
            }
        }

        WTSet folderSet = folderMap.wtKeySet();

        // An empty input yields no folders and no updates; the same collection is returned either
        // way.
        if (!(folderSet.isEmpty())) {
            Iterator folders = folderSet.persistableIterator();
            while (folders.hasNext()) {
                Folder iterFolder = (Folder) folders.next();
                setDefaultAdHocAcl(iterFolder, (WTCollection) folderMap.get(iterFolder));
            }
        }

        return contentSet;
    }

    /**
     * Sets the default add hoc acl for each contained object. Uses the ACL from
     * the folder parameter.
     * @param folder
     * @param contentSet
     * @throws WTException 
     */
    private WTCollection setDefaultAdHocAcl(Folder folder, WTCollection contentSet)
            throws WTException, ClassNotFoundException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Enter setDefaultAdHocAcl -- " + folder.toString() + " -- " + contentSet.toString());
        }
        Transaction t = new Transaction();
        boolean oldEnforce = false;
        // suspend access enforcement
        oldEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            t.start();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("before permission 'copy': location access ="
                        + ((AdHocControlled) folder).getEntrySet());
                Iterator contents = contentSet.persistableIterator();
                while (contents.hasNext()) {
                    WTContained content = (WTContained) contents.next();
                    LOGGER.debug("before permission 'copy': contained " + content.toString() + " access: "
                            + ((AdHocControlled) content).getEntrySet());
                }
            }

            // Copy the permissions to the objects from the Folder
            AccessControlServerHelper.manager.copyPermissions((AdHocControlled) folder, contentSet,
                    AdHocAccessKey.WNC_ACCESS_CONTROL);

            // Remove the folder creator's access from the contained object
            // acl set.
            AccessControlServerHelper.manager.removePermission(contentSet,
                    folder instanceof SubFolder ? ((SubFolder) folder).getCreatorReference()
                            : ((Cabinet) folder).getCreatorReference(),
                    AccessPermission.ALL, AdHocAccessKey.WNC_ACCESS_CONTROL);

            // This grant comes after the removal above, so a current user who is also the folder
            // creator still ends up with full access.
            if (StandardContainerTeamService.CREATE_DEFAULT_CREATOR_FULL_ACCESS) {

                // Obtain the reference of the current user
                WTPrincipalReference wpr = SessionHelper.manager.getPrincipalReference();

                // Add the full access to this user for the contained objects
                AccessControlServerHelper.manager.addPermission(contentSet, wpr, AccessPermission.ALL,
                        AdHocAccessKey.WNC_ACCESS_CONTROL);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("after permission 'copy': location access ="
                        + ((AdHocControlled) folder).getEntrySet());
                Iterator contents = contentSet.persistableIterator();
                while (contents.hasNext()) {
                    WTContained content = (WTContained) contents.next();
                    LOGGER.debug("after permission 'copy': contained " + content.toString() + " access: "
                            + ((AdHocControlled) content).getEntrySet());
                }
            }

            PersistenceServerHelper.manager.update(contentSet, false);

            t.commit();
            t = null;
        } finally {
            // restore ACE
            SessionServerHelper.manager.setAccessEnforced(oldEnforce);
            if (t != null) {
                t.rollback();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Error in setDefaultAdHocAcl: roll back the transaction.");
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exit setDefaultAdHocAcl");
        }

        return contentSet;
    }

    /**
     * Performs a recompute of membership within a container team using a
     * processing queue. Will initiate one if not already on the queue.
     * 
     * @param containerID
     * @param operation
     * @param teamRoleCollection
     * @throws WTException 
     */
    private void recomputeMembership(ObjectIdentifier containerID, String operation, WTCollection teamRoleCollection)
            throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("=> recomputeMembership: " + containerID);
        }
        if (USE_RECOMPUTE_QUEUE) {
            ProcessingQueue queue = getRecomputeQueue();
            boolean alreadyOnQueue = false;
            // The cache maps a container id to the time its last recompute was queued; no entry is
            // treated as time zero, so the difference is the current time and a new entry is
            // always queued.
            Long putTime = (Long) getRecomputeQueueCache().get(containerID);
            if (putTime == null) {
                putTime = (long) 0;
            }

            // currentTime - putTime from key value
            long differenceLong = System.currentTimeMillis() - putTime.longValue();
            // Requests within the time to live are coalesced into the pending entry; with a 60000
            // ms TTL, a request 29000 ms after the last put is dropped, one 61000 ms after is
            // queued.
            if (differenceLong < RECOMPUTE_QUEUE_ENTRY_TTL) {
                alreadyOnQueue = true;
            }
            if (!alreadyOnQueue) {
                // Notify the processing queue that a request has been made to
                // the team to recompute membership. Doing this asynchronously
                // allows us to coalesce requests that come through within a
                // short time to reduce processing.
                getRecomputeQueueCache().put(containerID, System.currentTimeMillis()); // key=containerID value=putTime

                // These classes must match the parameter list of recompute, since the queue
                // invokes that method by name on CLASSNAME.
                Class[] paramclasses = { ObjectIdentifier.class, String.class, WTCollection.class };
                Object[] paramvalues = { containerID, operation, teamRoleCollection };
                WTPrincipal administrator = SessionHelper.manager.getAdministrator();
                // The entry is queued as the administrator; the previous effective principal is
                // restored in the finally block even if addEntry fails.
                WTPrincipal save = SessionContext.setEffectivePrincipal(administrator);
                try {
                    queue.addEntry(administrator, "recompute", CLASSNAME, paramclasses, paramvalues);
                } finally {
                    SessionContext.setEffectivePrincipal(save);
                }
            }
        } else {
            // Without the queue the recompute runs synchronously in the caller's thread and
            // transaction.
            recompute(containerID, operation, teamRoleCollection);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("   recomputeMembership - OUT " + containerID);
        }
    }

    /**
     * Obtains the administrative domains for a container.
     * @param containerID
     * @param root
     * @return
     * @throws WTException 
     */
    public static Enumeration getContainerRootDomains(ObjectIdentifier containerID, boolean root) throws WTException {
        QuerySpec qs = new QuerySpec(AdministrativeDomain.class);
        qs.appendWhere(new SearchCondition(AdministrativeDomain.class, "containerReference.key.id", "=",
                containerID.getId()));
        // Uses the static service field, so this only works after the service instance has been
        // assigned.
        QueryResult qr = service.query(qs); // Manager service call.

        // Filter the resulting top level Administrative Domains so we only return
        // the org root domains.
        Vector results = new Vector();
        while (qr.hasMoreElements()) {
            AdministrativeDomain domain = (AdministrativeDomain) qr.nextElement();
            AdministrativeDomain dref = (AdministrativeDomain) domain.getDomainRef().getObject();
            // get domain's container and skip if it isn't an org container
            Class contClass = null;
            // A domain is kept only when its parent domain belongs to an OrgContainer, not when
            // the domain itself does.
            contClass = dref.getContainerReference().getReferencedClass();

            // only want domains underneath containers
            if (OrgContainer.class.isAssignableFrom(contClass)) {

                // With root false the domain named "System" is left out; with root true every
                // matching domain is returned.
                if (root) {
                    results.addElement(domain);
                } else if (!domain.getName().equals("System")) {
                    results.addElement(domain);
                }
            }
        }

        return results.elements();
    }

    private void findContainerTeamPrincipals(Map rolePrincipalCount, String groupName, ObjectVector defaultAdHocEntries,
            boolean expand) throws WTException {
        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("--------------------------------------------");
                LOGGER.debug("IN findContainerTeamPrincipals group=" + groupName);
            }
            // Only the first principal mapped to the role is used; any further principals for the
            // role are ignored.
            List rolePrincipalRef = (List) rolePrincipalCount.get(Role.toRole(groupName));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Entry found in map? " + rolePrincipalRef);
            }

            if ((rolePrincipalRef != null) && (rolePrincipalRef.size() > 0)) {

                WTPrincipal principal = null;

                if (rolePrincipalRef != null) {

                    WTPrincipalReference pr = (WTPrincipalReference) rolePrincipalRef.get(0);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Found principal: " + pr.getName());
                    }

                    // With expand set the principal must be a WTGroup and its members are added in
                    // its place; otherwise the principal itself is added.
                    if (expand) {
                        principal = pr.getPrincipal();
                        Enumeration iterator = OrganizationServicesHelper.manager
                                .members((WTGroup) principal, false);
                        while (iterator.hasMoreElements()) {
                            // Entries are appended to the caller's vector, which is never cleared
                            // here.
                            defaultAdHocEntries.addElement(iterator.nextElement());
                        }
                    } else {
                        defaultAdHocEntries.addElement(pr.getPrincipal());
                    }
                }

            }

        } catch (WTException e) {
            // A WTException is printed and swallowed, so the vector keeps whatever was added
            // before the failure.
            e.printStackTrace();
        }

        if (LOGGER.isDebugEnabled()) {
            Vector retlist = defaultAdHocEntries.getVector();
            for (int i = 0; i < defaultAdHocEntries.size(); i++) {
                LOGGER.debug("Returning: " + retlist.get(i));
            }
            LOGGER.debug("--------------------------------------------");
        }
    }

    /**
     * Checks to see if a principal is a member of the container team.
     * @param team
     * @param pc
     * @throws WTException 
     */
    public boolean isMember(ContainerTeam team, WTPrincipal pc) throws WTException {
        return isMemberOfGroup(team, pc, null);
    }

    /**
     * Checks to see if a principal is a member of the container team's
     * teamMembers group
     * @param team
     * @param pc
     * @param role
     * @throws WTException
     */
    protected boolean isMemberOfGroup(ContainerTeam team, WTPrincipal pc, String role) throws WTException {
        boolean flag = false;

        boolean oldEnforce = false;

        // suspend access enforcement
        oldEnforce = setAccessEnforced(false);
        try {

            // Determine which group of the team is requested
            WTGroup grp = null;
            // A null role or "teamMembers" checks the teamMembers group, "roleGroups" checks the
            // parent group of all role groups, "GUEST" its own group, and any other role is looked
            // up under roleGroups.
            if ((role != null) && !("teamMembers".equals(role))) {

                if ("roleGroups".equals(role)) {
                    grp = findGroup(team, null, "roleGroups");
                } else if ("GUEST".equals(role)) {
                    grp = findGroup(team, "GUEST", "GUEST");
                } else {
                    grp = findGroup(team, "roleGroups", role);
                }

            } else {
                grp = findGroup(team, "teamMembers", "teamMembers");
            }

            // If the requested group does not exist the principal is reported as not a member.
            if (grp != null) {
                flag = isMember(grp, pc);
            }
        } finally {
            // restore ACE
            setAccessEnforced(oldEnforce);
        }

        return flag;
    }

    protected boolean setAccessEnforced(boolean enforce) {
        return SessionServerHelper.manager.setAccessEnforced(enforce);
    }

    protected boolean isMember(WTGroup group, WTPrincipal members) throws WTException {
        return OrganizationServicesHelper.manager.isMember(group, members);
    }

    // Consider refactoring this to a common location
    public void populateInvitationsToSend(Vector vtSend, Enumeration enumer, WTPrincipal creator) throws WTException {
        while (enumer.hasMoreElements()) {
            Object element = enumer.nextElement();
            WTPrincipal principal = null;

            // Group member enumerations yield references, which are resolved to principals before
            // checking their type.
            if (element instanceof WTPrincipalReference) {
                // if created from group, need to unwrap
                principal = ((WTPrincipalReference) element).getPrincipal();
            } else {
                principal = (WTPrincipal) element;
            }

            boolean isOwner = principal.equals(creator);

            // Users are added once each, in the order met; the creator is left out unless
            // SEND_EMAIL_TO_OWNER is set.
            if ((principal instanceof WTUser) && !(isOwner && !StandardContainerTeamService.SEND_EMAIL_TO_OWNER)) {
                if (!vtSend.contains(principal)) {
                    vtSend.add(principal);
                }
            } else if (principal instanceof WTGroup) {
                // Groups are expanded recursively so that only users end up in the send list.
                populateInvitationsToSend(vtSend, ((WTGroup) principal).members(), creator);
            }
        }
    }

    private String getGroupDescription(String roleName, WTContainer target) {
        // Program
        if (target instanceof Project2) {
            boolean isProgram = false;
            try {
                // If the program check fails the container is described as a plain project.
                isProgram = ((Project2) target).isProgram();
            } catch (WTException e) {
                // do nothing
            }

            if (isProgram) {
                if (roleName.equals("INVITED")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PROGRAM_INVITED_GROUP_DESCRIPTION, null);
                } else if (roleName.equals("teamMembers")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PROGRAM_USERS_GROUP_DESCRIPTION, null);
                } else if (roleName.equals("GUEST")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PROGRAM_GUEST_GROUP_DESCRIPTION, null);
                }
            } else {
                if (roleName.equals("INVITED")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PROJECT_INVITED_GROUP_DESCRIPTION, null);
                } else if (roleName.equals("teamMembers")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PROJECT_USERS_GROUP_DESCRIPTION, null);
                } else if (roleName.equals("GUEST")) {
                    return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PROJECT_GUEST_GROUP_DESCRIPTION, null);

                }
            }
        }
        // Product
        else if (target instanceof PDMLinkProduct) {
            if (roleName.equals("INVITED")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PRODUCT_INVITED_GROUP_DESCRIPTION, null);
            } else if (roleName.equals("teamMembers")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PRODUCT_USERS_GROUP_DESCRIPTION, null);
            } else if (roleName.equals("GUEST")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.PRODUCT_GUEST_GROUP_DESCRIPTION, null);
            }
        }
        // Library
        else if (target instanceof WTLibrary) {
            if (roleName.equals("INVITED")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.LIBRARY_INVITED_GROUP_DESCRIPTION, null);
            } else if (roleName.equals("teamMembers")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.LIBRARY_USERS_GROUP_DESCRIPTION, null);
            } else if (roleName.equals("GUEST")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.LIBRARY_GUEST_GROUP_DESCRIPTION, null);
            }
        }
        // Base case: Everything else
        else {
            if (roleName.equals("INVITED")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.DEFAULT_INVITED_GROUP_DESCRIPTION, null);
            } else if (roleName.equals("teamMembers")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.DEFAULT_USERS_GROUP_DESCRIPTION, null);
            } else if (roleName.equals("GUEST")) {
                return WTMessage.getLocalizedMessage("wt.inf.team.teamResource", teamResource.DEFAULT_GUEST_GROUP_DESCRIPTION, null);
            }
        }
        // Roles other than INVITED, teamMembers and GUEST have no description and get null.
        return null;
    } // end of getGroupDescription()

    /**
     * Sends invites to all members of the shared team of the given container.
     * 
     * @param pi
     * @throws WTException 
     */
    private void sendSharedTeamInvite(ContainerTeamManaged pi) throws WTException {
        try {
            // Get the shared team upon which this container's team is to be
            // based
            ContainerTeam teamToAdd = (ContainerTeam) pi.getSharedTeamReference().getObject();

            // Get all the members of the shared team
            WTGroup members = findContainerTeamGroup(teamToAdd, "teamMembers", "teamMembers");
            WTList principals = new WTArrayList(Collections.list(members.members()));
            // An empty shared team sends no invites.
            if (0 == principals.size())
                return;

            boolean oldEnforce = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                sendInvite(pi, teamToAdd, principals, null, true, true);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(oldEnforce);
            }
        } catch (WTPropertyVetoException e) {
            // A veto while sending is printed and swallowed, so the caller sees no error.
            e.printStackTrace();
        }
    }

    private RolePrincipalMap createTempMap(Role role, WTPrincipal principal, ContainerTeam ct) throws WTException {
        try {
            RolePrincipalMap map = RolePrincipalMap.newRolePrincipalMap();
            // A null principal leaves the participant unset and only the role and team are filled
            // in.
            if (principal != null)
                map.setPrincipalParticipant(WTPrincipalReference.newWTPrincipalReference(principal));
            map.setRole(role);
            map.setWTRoleHolder2(ct);
            return map;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private List<RolePrincipalMap> createTempMapList(Role role, List<WTPrincipal> principals, ContainerTeam ct)
            throws WTException {
        List<RolePrincipalMap> maps = new ArrayList<>();
        // A null list gives an empty list, and null entries are skipped rather than mapped.
        if (principals == null)
            return maps;
        for (WTPrincipal p : principals) {
            if (p == null)
                continue;
            maps.add(createTempMap(role, p, ct));
        }
        return maps;
    }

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
				throw new WTException("wt.inf.team.teamResource", teamResource.MANAGER_REQUIRED, args);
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
			WTMessage[] messages = WTMessage.getMessages("wt.inf.team.teamResource", teamResource.CO_OBJECTS_REMOVE_MULTI_OBJECT, params);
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
					throw new WTException("wt.inf.team.teamResource", teamResource.MANAGER_REQUIRED, params);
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
