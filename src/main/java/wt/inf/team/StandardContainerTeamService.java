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

        } catch (Throwable localThrowable) {
            LOGGER.error(SERVICE_NAME + ": Error reading wt.inf.team.* properties ");
            localThrowable.printStackTrace(System.err);
            // Any failure while reading the properties is rethrown as an
            // ExceptionInInitializerError, so the class fails to load rather than running with
            // unassigned final settings.
            throw new ExceptionInInitializerError(localThrowable);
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
            throw new WTException(RESOURCE,"0",null);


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


}
