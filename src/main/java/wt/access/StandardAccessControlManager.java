package wt.access;
import com.ptc.core.meta.common.IdentifierFactory;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainServerHelper;
import wt.fc.ObjectReference;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceResolver;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionServerHelper;
import wt.tools.profiler.ProfilingKey;
import wt.tools.profiler.ProfilingKeyAdapter;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.verification.VerificationHelper;
import java.util.Collection;
import java.util.HashMap;
import wt.admin.AdministrativeDomain;
import wt.admin.PolicyRuleDoesNotExistException;
import wt.events.summary.ModifyAccessPolicySummaryEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import java.util.HashSet;
import wt.fc.ObjectIdentifier;
import wt.query.SearchCondition;
import wt.pom.TransactionListener;
import wt.pom.UniquenessException;
import java.util.Hashtable;
import java.util.Vector;
import wt.admin.DomainAdministered;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.inf.container.WTContained;
import wt.ownership.Ownable;
import wt.type.Typed;
import wt.util.EnumeratorVector;
import wt.vc.Iterated;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;
import wt.access.configuration.SecurityLabelValue;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.session.SessionHelper;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import org.apache.log4j.Level;
import wt.admin.DomainAdministeredHelper;
import wt.identity.IdentityFactory;
import wt.pds.StatementSpec;
import wt.pom.PersistentObjectManager;
import wt.query.QueryException;
import wt.util.WTRuntimeException;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.fc.OidObjectList;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.notify.Notifiable;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import com.ptc.core.meta.common.TypeIdentifier;
import wt.access.agreement.AdditionalEvaluationParameters;
import wt.access.agreement.AgreementServerHelper;
import wt.access.configuration.SecurityLabelsHelper;
import wt.events.summary.ModifySecurityLabelsSummaryEvent;
import wt.events.KeyedEvent;
import wt.fc.PersistenceManagerEvent;
import wt.folder.Foldered;
import wt.identity.DisplayIdentity;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ServiceEventListenerAdapter;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.access.configuration.SecurityLabel;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.Cabinet;
import wt.pds.AttributeMapInfo;
import wt.pom.TransactionCommitListener;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.SetOperator;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.session.SessionContext;
import wt.tools.profiler.ProfilerServerHelper;
import wt.tools.profiler.ProfilingListener;
import wt.type.TypeModificationEvent;
import wt.util.LocalizableMessage;
import wt.vc.wip.WorkInProgressHelper;
import com.ptc.core.meta.common.CorrectableException;
import com.ptc.core.meta.common.Identifier;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ResultProcessor;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NullTableExpression;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import wt.fc.adminlock.AdministrativeLockServerHelper;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.method.MethodServerException;
import wt.inf.sharing.DataSharingHelper;
import wt.project.Role;
import wt.access.agreement.AgreementServiceSvr;
import wt.fc.ObjectNoLongerExistsException;
import wt.util.LocalizableMessageCollection;
import wt.admin.PolicyRuleAlreadyExistsException;
import wt.admin.adminResource;
import wt.fc.WTObject;

/**
 * Access Evaluation Service
 */
public class StandardAccessControlManager extends StandardManager
        implements AccessControlManager, AccessControlManagerSvr, Serializable {

    private static final String CLASSNAME = StandardAccessControlManager.class.getName();
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
    private static final Logger LOGGER_PERFORMANCE = LogR.getLogger(CLASSNAME + ".Performance");

    private static AclCache aclCache;
    private static final ReferenceResolver REF_RESOLVER = new ReferenceResolver(ObjectReference.class);
    /**
     * When false, every method that tests this flag grants access or returns its input unchanged.
     * getAccess and hasAccess(WTPrincipal, Object, AccessPermission) do not test it.
     */
    private static boolean enforce;
    private static final String RESOURCE = "wt.access.accessResource";
    private static final NotAuthorizedException NOT_AUTHORIZED_EXCEPTION = new NotAuthorizedException(null, RESOURCE, accessResource.NOT_AUTHORIZED_EXCEPTION, (Object[]) null);
    private static final String ADMIN_RESOURCE = "wt.admin.adminResource";
    private static final String POLICY_KEY = "0";
    private static final String WTROLEPRINCIPAL_CLASSNAME = WTRolePrincipal.class.getName();
    private static final String ACCESSPOLICYRULE_CLASSNAME = AccessPolicyRule.class.getName();
    private static final long READ_MASK = AccessPermission.getPermissionMask(AccessPermission.READ);
    private static final long CHANGE_PERMISSIONS_MASK = AccessPermission.getPermissionMask(AccessPermission.CHANGE_PERMISSIONS);
    private static final long ADMINISTRATIVE_MASK = AccessPermission.getPermissionMask(AccessPermission.ADMINISTRATIVE);
    private static final long ALL_MASK = AccessPermission.getPermissionMask(AccessPermission.ALL);
    private static final int[] FROM_INDEX = new int[]{0};
    private static final AccessPermissionSet ALL_PERMISSION_SET = new AccessPermissionSet(AccessPermission.ALL);

    private static Map<AdministrativeLockType, Long> ADMIN_LOCK_MASKS;
    private static final String DEFAULT_ADMIN_LOCK_PERMISSIONS = "0,9,10";


    protected static final String CSV_LABEL_VALUE_SEPARATOR = "=";
    protected static final String CSV_LABEL_VALUE_PAIR_SEPARATOR = "/";
    private static boolean agreementsEnabled;

    private static boolean securityLabelsEnabled;
    private boolean securityLabelsLoadComplete = false;
    private SecurityLabelsConfiguration slConfig;
    private static final int[] PERMISSION_TYPES = new int[]{0, 1, 2};

    /**
     * Plain Object keys match only by identity, so every user must refer to these exact fields.
     */
    protected static final Object MODIFY_SECURITY_LABELS_COMMIT_LISTENER_KEY = new Object();

    protected static final Object NOT_AUTHORIZED_COMMIT_LISTENER_KEY = new Object();

    static {
        try {
            WTProperties properties = WTProperties.getLocalProperties();

            enforce = properties.getProperty("wt.access.enforce", true);

            TRACE_DEPTH = Integer.parseInt(properties.getProperty("wt.access.traceDepth", "0"));

            VALIDATE_ACCESS_CHECKS = properties.getProperty("wt.access.validateAccessChecks", false);

            VALIDATE_TRANSACTION = properties.getProperty("wt.access.validateTransaction", true);

            IDENTIFIER_FACTORY = (IdentifierFactory)DefaultServiceProvider.getService(IdentifierFactory.class, "logical");

            ADMIN_LOCK_MASKS = getAdministrativeLockMasks();

            MODIFY_SECURITY_LABELS_PERMISSION = getModifySecurityLabelPermission(properties.getProperty("wt.access.modifySecurityLabelsPermission", "1"));

        }
        catch (Throwable t) {
            // Any failure here, such as a non-numeric wt.access.traceDepth, aborts class
            // initialization. Later uses of the class then fail with NoClassDefFoundError.
            System.err.println("Error initializing " + CLASSNAME);
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    private static boolean permissionsProfilingEnabled = false;
    public static ProfilingKey permissionsProfilingKey = new ProfilingKeyAdapter("Access Permissions", "", "Evaluation Criteria");

    private static boolean statusProfilingEnabled = false;
    public static ProfilingKey statusProfilingKey = new ProfilingKeyAdapter("Access Status", "", "Evaluation Criteria");

    private static final Logger EVENT_LOGGER;
    private static final Logger POLICY_LOGGER;
    private static final Logger REPORT_LOGGER;

    private static final Logger SECURITY_LABELS_LOGGER;
    private static final Logger SECURITY_LABELS_PERFORMANCE_LOGGER;

    private static final Logger API_CALLER_LOGGER;
    private static final Logger API_EXECUTION_LOGGER;
    private static final Logger API_PARAMETERS_LOGGER;
    private static final Logger AUTHORIZATION_LOGGER;
    static {
        EVENT_LOGGER = LogR.getLogger("wt.access.evaluation.events");
        POLICY_LOGGER = LogR.getLogger("wt.access.evaluation.policyACL");
        REPORT_LOGGER = LogR.getLogger("wt.access.evaluation.report");
        SECURITY_LABELS_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels");
        SECURITY_LABELS_PERFORMANCE_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels.performance");

        API_CALLER_LOGGER = LogR.getLogger("wt.access.API.caller");
        API_EXECUTION_LOGGER = LogR.getLogger("wt.access.API.execution");
        API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

        AUTHORIZATION_LOGGER = LogR.getLogger("wt.access.authorization");
    }

    /**
     * These fields are assigned in the first static block, which runs earlier in textual order.
     * Giving any of them an initializer here would overwrite the configured value with that
     * initializer.
     */
    private static boolean VALIDATE_ACCESS_CHECKS;
    private static boolean VALIDATE_TRANSACTION;

    private static int TRACE_DEPTH;

    private static final IdentifierFactory IDENTIFIER_FACTORY;

    private static final AccessPermission MODIFY_SECURITY_LABELS_PERMISSION;

    /**
     * Get the name of the conceptual class.
     * @return the conceptual class name
     * @deprecated
     */
    @Override
    @Deprecated
    public String getConceptualClassname() {
        return CLASSNAME;
    }


    public static StandardAccessControlManager newStandardAccessControlManager()
            throws WTException {
        StandardAccessControlManager manager = new StandardAccessControlManager();
        // initialize runs before the manager is handed out.
        manager.initialize();
        return manager;
    }


    /**
     * Checks whether the current user has the requested permissions to the object.
     *
     * @param  object the object to be checked
     * @param  permission the permission(s) requested
     * @return true if the current user has the requested permissions to the object
     * @exception WTException
     */
    @Override
    public boolean checkAccess(Object object, AccessPermission permission)
            throws WTException {
        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            return true;
        }

        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("=> checkAccess: object = " + AccessControlUtilities.getObjectString(object) +
                    ", permission = " + permission.getDisplay(Locale.US));
        }

        // This method returns true whenever it returns at all. A denial can only come back as an
        // exception from this call.
        checkAccess(getCurrentPrincipal(), object, permission);

        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("<= checkAccess is true");
        }

        return true;

    }  // checkAccess(Object, AccessPermission)


    /**
     * Checks whether the current user has the requested permissions to each of the
     * objects.
     *
     * @param  objects the objects to be checked
     * @param  permission the permission(s) requested
     * @exception WTException if the user does not have the requested permissions to
     *            any one or more of the objects
     */
    @Override
    public void checkAccess(WTCollection objects, AccessPermission permission)
            throws WTException {
        // A null collection is rejected even when access is not enforced, because this check comes
        // before the enforcement test.
        if (objects == null) {
            Object[] args = { "objects" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            return;
        }

        // This matches the collection form of hasAccess except for the final true argument. The
        // boolean result is discarded.
        hasAccess(getCurrentPrincipal(), objects, permission, true);

    }  // checkAccess(WTCollection, AccessPermission)


    /**
     * Checks whether the current user has the requested permissions in the administrative domain for objects of the indicated type.
     *
     * @param      domainRef an AdminDomainRef to the domain to be checked
     * @param      typeIdentifier a String that is unique to the type
     * @param      permission the permission(s) requested
     * @exception  WTException
     */
    @Override
    public void checkAccess(AdminDomainRef domainRef, String typeIdentifier, AccessPermission permission)
            throws WTException {
        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            return;
        }

        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("=> checkAccess: domain = " + AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef) +
                    ", type = " +  displayTypeIdentifier(typeIdentifier) + ", permission = " + permission.getDisplay(Locale.US));
        }

        WTPrincipal principal = getCurrentPrincipal();

        if (!hasAccess(principal, typeIdentifier, domainRef, null, permission)) {
            boolean notAuthorizedAuditEnabled = AccessControlServerHelper.isNotAuthorizedAuditEnabled();
            if (notAuthorizedAuditEnabled || REPORT_LOGGER.isDebugEnabled()) {
                // The domain path and the domain object are read with enforcement off, so building
                // the audit record is not refused by the same check. The previous setting is
                // restored in the finally block.
                boolean prevEnforce = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    String domainPath = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
                    Object[] args = { principal.getName(), permission, displayTypeIdentifier(typeIdentifier), domainPath };

                    WTMessage wtm = new WTMessage(RESOURCE, accessResource.NOT_PERMITTED_IN_DOMAIN, args);
                    if (notAuthorizedAuditEnabled || REPORT_LOGGER.isDebugEnabled()) {
                        REPORT_LOGGER.error(wtm.getLocalizedMessage(Locale.US));
                    }

                    if (notAuthorizedAuditEnabled) {
                        Object obj = AdminDomainRef.newAdminDomainRef(domainRef).getObject();
                        emitAccessEvent("NOT_AUTHORIZED", obj, permission, wtm);
                    }
                }
                finally {
                    SessionServerHelper.manager.setAccessEnforced(prevEnforce);
                }
            }

            // The exception is raised only after logging and auditing, so the NOT_AUTHORIZED event
            // is emitted even though the call fails.
            throwNotAuthorizedException();
        }

        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("<= checkAccess is true");
        }

    }  // checkAccess(AdminDomainRef, String, AccessPermission)


    /**
     *  Obtains the access permissions for the current user to each of the objects.
     *
     * @param  objects the objects to be checked
     * @param  permission the permission(s) requested
     * @return a map from each access controlled object to whether the current user has the requested permission
     * @exception WTException
     */
    @Override
    public WTKeyedHashMap getAccess(WTCollection objects, AccessPermission permission)
            throws WTException {
        // Neither getAccess method tests the enforce flags, so the map holds evaluated permissions
        // even when enforcement is off.
        return getAccess(getCurrentPrincipal(), objects, permission);

    }

    /**
     *  Obtains the access permissions for the principal to each of the objects.
     *
     * @param  principal the principal whose access permissions are to be checked
     * @param  objects the objects to be checked
     * @param  permission the permission(s) requested
     * @return a map from each access controlled object to whether the principal has the requested permission
     * @exception WTException
     */
    @Override
    public WTKeyedHashMap getAccess(WTPrincipal principal, WTCollection objects, AccessPermission permission)
            throws WTException {
        if (principal == null) {
            Object[] args = { "principal" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        if (objects == null) {
            Object[] args = { "objects" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        // Objects that are not AccessControlled get no entry in the result. For example, five
        // inputs of which three are AccessControlled give a map of three entries.
        WTCollection accessControlledObjects = objects.subCollection(AccessControlled.class);
        VerificationHelper.verify(accessControlledObjects);

        // An uninflated input is copied and only the copy is inflated, so the caller's collection
        // is left as it was. The key set is deflated again before returning.
        boolean unloadCollection = !CollectionsHelper.isInflated(accessControlledObjects);
        if (unloadCollection) {
            WTCollection temp = new WTHashSet(accessControlledObjects);
            CollectionsServerHelper.inflate(temp);
            accessControlledObjects = temp;  // the inflated objects will remain in memory until the collection is deflated
        }

        WTKeyedHashMap map = new WTKeyedHashMap(accessControlledObjects.size());

        for (Iterator accessControlled = accessControlledObjects.persistableIterator(); accessControlled.hasNext(); ) {
            AccessControlled obj = (AccessControlled)accessControlled.next();

            if (_hasAccess(principal, obj, permission)) {
                map.put(obj, Boolean.TRUE);
            }
            else {
                map.put(obj, Boolean.FALSE);
            }
        }

        if (unloadCollection) {
            map.wtKeySet().deflate();  // clear the memory used by the collection
        }

        return map;

    }  // getAccess(WTPrincipal, WTCollection, AccessPermission)


    /**
     * Determines whether the current user has the requested permissions to the
     * object.
     *
     * @param  object the object to be checked
     * @param  permission the permission(s) requested
     * @return true if the current user has the requested permissions to the object
     * @exception WTException if any error occurred
     */
    @Override
    public boolean hasAccess(Object object, AccessPermission permission)
            throws WTException {
        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            return true;
        }

        WTPrincipal principal = getCurrentPrincipal();

        // Surrogates are evaluated by hasSurrogateAccess instead of the general path.
        if (object instanceof AccessControlSurrogate) {
            return hasSurrogateAccess(principal, (AccessControlSurrogate)object, permission);
        }
        else {
            return _hasAccess(principal, object, permission);
        }

    }  // hasAccess(Object, AccessPermission)


    /**
     * Determines whether the current user has the requested permission to each of the objects.
     *
     * @param  objects the objects to be checked
     * @param  permission the permission(s) requested
     * @return true if the current user has the requested permission to all of the objects
     * @exception WTException if any error occurred
     */
    @Override
    public boolean hasAccess(WTCollection objects, AccessPermission permission)
            throws WTException {
        if (objects == null) {
            Object[] args = { "objects" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            return true;
        }

        return hasAccess(getCurrentPrincipal(), objects, permission, false);

    }  // hasAccess(WTCollection, AccessPermission)

    @Override
    public boolean hasAccess(WTPrincipal principal, Object object, AccessPermission  permission)
    		throws WTException
    {
    	// There is no enforcement test and no null check here; evaluation goes straight to
    	// _hasAccess.
    	return _hasAccess(principal, object, permission);
    }

    /**
     * Determines whether the principal has the requested permissions to each of the
     * objects.
     *
     * @param  principal the principal whose access permissions are to be checked
     * @param  objects the objects for which access is to be evaluated
     * @param  permission the permission(s) requested
     * @return true if the principal has the requested permissions to the objects
     * @exception WTException if any error occurred
     */
    @Override
    public boolean hasAccess(WTPrincipal principal, WTCollection objects, AccessPermission permission)
            throws WTException {
        if (principal == null) {
            Object[] args = { "principal" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        if (objects == null) {
            Object[] args = { "objects" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            return true;
        }

        return hasAccess(principal, objects, permission, false);

    }  // hasAccess(WTPrincipal, WTCollection, AccessPermission)


    /**
     * Determines whether the user has the requested permissions in the administrative domain for objects of the indicated type.
     *
     * @param  user the user whose access is to be checked
     * @param  typeIdentifier a String that is unique to the type
     * @param  domainRef an AdminDomainRef to the domain to be checked
     * @param  state the state to be checked, or null for the rules defined for all states
     * @param  permission the permission(s) requested
     * @return true if the user has the requested permissions, otherwise false
     * @exception WTException if any error occurred
     */
    @Override
    public boolean hasAccess(WTPrincipal user, String typeIdentifier, AdminDomainRef domainRef, State state, AccessPermission permission)
            throws WTException {
        // Here enforcement is checked before the null check, so a null user is accepted while
        // access is not enforced.
        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            return true;
        }

        if (user == null) {
            Object[] args = { "user" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        // The selector is built first because the logged type name is taken from its type id.
        AccessSelector selector = getRuleSelector(domainRef, typeIdentifier, state);
        String typeName = null;
        String logText = null;
        boolean reportLog = REPORT_LOGGER.isDebugEnabled();
        if (reportLog) {
            typeName = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
            logText = user.getName() +
                    ", type = " + typeName +
                    ", domain = " + AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef) + " (" + domainRef + ")" +
                    ", state = " + (state == null ? "ALL" : state.getDisplay(Locale.US)) +
                    ", permission = " + permission.getDisplay(Locale.US);

            REPORT_LOGGER.debug("=> hasAccess: " + logText);
        }

        String stateAsString = state == null ? null : state.toString();
        // For life-cycle managed types, a null state selects the rules defined for all states. For
        // any other type, a non-null state can never apply, so false is returned without
        // consulting the policy.
        if (TypedUtility.isInstanceOf(selector.getTypeId(), LifeCycleManaged.class.getName())) {
            // access can vary by state
            if (stateAsString == null) {
                if (reportLog) {
                    REPORT_LOGGER.debug("hasAccess called with a null state for type " + typeName + ". The result is based on the policy ACL created from " +
                            "rules defined for all states, which does not mean that access rights are granted for an object in a specific state.");
                }
            }
        }
        else if (stateAsString != null) {
            // access does not vary by state
            if (reportLog) {
                REPORT_LOGGER.debug("hasAccess called with state " + stateAsString + ", which is not applicable to type " + typeName + "; " +
                		 "returning false");
            }

            return false;
        }

        // A disabled user is refused whatever the rules grant.
        if (user.isDisabled()) {
            if (reportLog) {
                REPORT_LOGGER.debug("<= hasAccess is false, user is disabled");
            }
            return false;  // unauthorized
        }

        PolicyAcl policyAcl;
        boolean result = false;

        // Enforcement is switched off so that reading the policy ACL is not itself access checked.
        // The finally block restores the caller's setting even if the lookup throws.
        boolean prevEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            if (reportLog) {
                REPORT_LOGGER.debug("   checking for policy access ...");
            }

            policyAcl = getPolicyAcl(selector);
            // When no policy ACL is found, the result stays false.
            if (policyAcl != null) {
                long requiredPermissionMask = AccessPermission.getPermissionMask(permission);
                // Every bit of the requested mask must be present in the principal's mask. For
                // example, a required mask of 0b0110 against a principal mask of 0b0111 gives
                // 0b0110 and passes. Against 0b0101 it gives 0b0100 and fails.
                result = ((policyAcl.getEntrySet().getPermissionMask(user) & requiredPermissionMask) == requiredPermissionMask);
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(prevEnforce);
        }

        if (statusProfilingEnabled) {
            profileHasAccess(user, selector.getTypeId(), domainRef, state, permission, result);
        }

        if (reportLog) {
            REPORT_LOGGER.debug("<= hasAccess is " + result + (logText == null ? "" : ": " + logText));
        }

        return result;

    }  // hasAccess(WTPrincipal, String, AdminDomainRef, State, AccessPermission)


    /**
     * Filters out all objects for which the user does not have the requested permissions.
     *
     * @param  objects the objects to be checked
     * @param  permission the permission(s) requested
     * @return objects for which the user has the requested permissions
     * @exception WTException if any error occurred
     */
    @Override
    public ObjectVectorIfc filterObjects(ObjectVectorIfc objects, AccessPermission permission)
            throws WTException {
        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            // When access is not enforced, the input vector itself is returned, not a copy.
            return objects;
        }

        WTPrincipal principal = getCurrentPrincipal();
        int unfilteredSize = 0;
        int filteredSize = 0;
        Enumeration objectEnum = objects.elements();
        ObjectVectorIfc filteredObjects;
        try {
            // The result has the same class as the input and is created reflectively. A class
            // without an accessible no-argument constructor fails with WTException.
            filteredObjects = (ObjectVectorIfc)objects.getClass().newInstance();
        }
        catch (InstantiationException e) {
            throw new WTException(e);
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }

        while (objectEnum.hasMoreElements()) {
            ++unfilteredSize;

            Object obj = objectEnum.nextElement();

            // An Object[] row is kept only if the principal has the permission to every element,
            // and the loop stops at the first refusal. A row with no elements leaves element null
            // and is dropped.
            if (obj instanceof Object[]) {
                Object[] tuple = (Object[])obj;
                Object[] elements = tuple;
                int length = elements.length;
                Object element = null;
                for (int index = 0; index < length; ++index) {
                    element = elements[index];
                    boolean hasAccess = _hasAccess(principal, element, permission);
                    if (!hasAccess) {
                        element = null;
                        break;
                    }
                }
                if (element != null) {
                    filteredObjects.addElement(tuple);
                    ++filteredSize;
                }
            }
            else {
                if (_hasAccess(principal, obj, permission)) {
                    filteredObjects.addElement(obj);
                    ++filteredSize;
                }
            }
        }

        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("filterObjects: unfiltered size = " + unfilteredSize + ", filtered size = " + filteredSize);
        }

        return filteredObjects;

    }  // filterObjects(ObjectVectorIfc, AccessPermission)


    /**
     * Filters out all objects for which the user does not have the requested permissions.
     *
     * @param  objects the objects to be checked
     * @param  permission the permission(s) requested
     * @return objects for which the user has the requested permissions
     * @exception WTException if any error occurred
     */
    @Override
    public QueryResult filterObjects(QueryResult objects, AccessPermission permission)
            throws WTException {
        ObjectVectorIfc filteredVector = filterObjects(objects.getObjectVectorIfc(), permission);

        // A new QueryResult wraps the filtered vector. When access is not enforced, that vector is
        // the caller's original one.
        return new QueryResult(filteredVector);

    }  // filterObjects(QueryResult, AccessPermission)


    /**
     *  Filters out all objects that do not have access allowed for the specified user matching ALL of the specified permissions.
     *  If no permissions are specified, a WTInvalidParameterException is thrown.
     *
     *  If the requested permission set contains AccessPermission.ALL, only objects for which the user has all permissions are kept.
     *  Otherwise, only the requested permissions that are applicable to an object are required for it.
     *
     * @param      principal the user whose permissions are to be checked
     * @param      objects the set of objects to be filtered
     * @param      permissions the permissions to check
     * @return     the filtered object set
     * @exception  WTException
     */
    @Override
    public WTSet filterObjects(WTPrincipal principal, WTSet objects, AccessPermissionSet permissions)
            throws WTException {
        if (principal == null) {
            Object[] args = { "principal" };
            throw new WTInvalidParameterException(ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        if (objects == null) {
            Object[] args = { "objects" };
            throw new WTInvalidParameterException(ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        // The argument checks run before the empty and enforcement checks, so bad arguments are
        // rejected even when access is not enforced.
        if (permissions == null || permissions.isEmpty()) {
            Object[] args = { "permissions" };
            throw new WTInvalidParameterException(RESOURCE, accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        int unfilteredSize = objects.size();
        // The result is always a new set, so removals never touch the caller's set, including on
        // the early returns below.
        WTSet filteredObjects = new WTHashSet(objects);

        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("=> filterObjects: principal = " + principal.getName() +
                    ", unfiltered size = " + unfilteredSize +
                    ", permissions = " + permissions.getDisplay());
        }

        // An empty input returns before the enforcement test, without evaluating any permissions.
        if (unfilteredSize == 0) {
            REPORT_LOGGER.debug("<= filterObjects: filtered size = 0");
            return filteredObjects;
        }

        if (!enforce || !SessionServerHelper.manager.isAccessEnforced()) {
            if (REPORT_LOGGER.isDebugEnabled()) {
                REPORT_LOGGER.debug("<= filterObjects: filtered size = " + unfilteredSize +
                        ", access is not enforced");
            }
            return filteredObjects;
        }

        // Inflation is judged from the caller's set, but only the copy is inflated, and only the
        // copy is deflated at the end.
        boolean unloadData = !CollectionsHelper.isInflated(objects);
        if (unloadData) {
            CollectionsServerHelper.inflate(filteredObjects);
        }

        WTKeyedHashMap map = _getPermissions(principal, filteredObjects, false);
        Persistable obj;
        // When ALL is requested, the object must carry ALL itself, and applicability is not
        // considered.
        boolean allPermissionsQuery = permissions.contains(AccessPermission.ALL);

        // Only objects that appear as keys in the permission map can be removed; any other object
        // stays in the result.
        for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>)map.entrySet()) {
            obj = entry.getKeyAsPersistable();
            AccessPermissionSet objPermissions = (AccessPermissionSet)entry.getValue();

            if (allPermissionsQuery) {
                if (!objPermissions.contains(AccessPermission.ALL)) {
                    filteredObjects.remove(obj);
                    if (REPORT_LOGGER.isDebugEnabled()) {
                        REPORT_LOGGER.debug("   removing object " + PersistenceHelper.getObjectIdentifier(obj));
                    }
                }
            }
            else {
                // Only the requested permissions that apply to this object are required. For
                // example, requesting READ and ADMINISTRATIVE on an object whose applicable mask
                // lacks ADMINISTRATIVE requires only READ.
                AccessPermissionSet requiredPermissionsForObject = permissions.getIntersection(new AccessPermissionSet(getApplicablePermissionsMask(obj)));
                if (!objPermissions.includesAll(requiredPermissionsForObject)) {
                    filteredObjects.remove(obj);
                    if (REPORT_LOGGER.isDebugEnabled()) {
                        REPORT_LOGGER.debug("   removing object " + PersistenceHelper.getObjectIdentifier(obj));
                    }
                }
            }
        }

        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("<= filterObjects: principal = " + principal.getName() +
                    ", unfiltered size = " + unfilteredSize +
                    ", permissions = " + permissions.getDisplay() +
                    ", filtered size = " + filteredObjects.size());
        }

        if (unloadData) {
            filteredObjects.deflate();
        }

        return filteredObjects;

    }  // filterObjects(WTPrincipal, WTSet, AccessPermissionSet)


    /**
     *  Creates a new AccessControlRule.
     *
     * @param      domainRef a reference to the domain for which the rule applies
     * @param      typeIdentifier a String that is unique to the type of object to which the rule applies
     * @param      state the state to which the rule applies, or null for all states
     * @param      principalRef the WTPrincipal to which the rule applies
     * @param      negative indicates whether this rule applies to all except the principal
     * @param      grantPermissions an AccessPermissionSet representing the permissions that are granted by this rule
     * @param      denyPermissions an AccessPermissionSet representing the permissions that are denied by this rule
     * @param      absoluteDenyPermissions an AccessPermissionSet representing the permissions that are absolutely denied by this rule
     * @return     the new AccessControlRule
     * @exception  WTException
     */
    @Override
    public AccessControlRule createAccessControlRule(AdminDomainRef domainRef,
                                                     String typeIdentifier,
                                                     State state,
                                                     WTPrincipalReference principalRef,
                                                     boolean negative,
                                                     AccessPermissionSet grantPermissions,
                                                     AccessPermissionSet denyPermissions,
                                                     AccessPermissionSet absoluteDenyPermissions)
            throws WTException {

        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("createAccessControlRule: " +
                    domainRef + ", " + typeIdentifier + ", " + (state == null ? "NULL" : state.getDisplay(Locale.US)) + "\n" +
                    "    " + (negative ? "!" : "") +  principalRef + "\n" +
                    "    grant " + (grantPermissions == null ? "NULL" : grantPermissions.getDisplay()) + "\n" +
                    "    deny " + (denyPermissions == null ? "NULL" : denyPermissions.getDisplay()) + "\n" +
                    "    absolute deny " + (absoluteDenyPermissions == null ? "NULL" : absoluteDenyPermissions.getDisplay()));
        }

        AccessSelector selector = getRuleSelector(domainRef, typeIdentifier, state);
        AccessControlRule acl = new AccessControlRule(selector, principalRef, negative);
        acl.setGrantPermissions(grantPermissions);
        acl.setDenyPermissions(denyPermissions);
        acl.setAbsoluteDenyPermissions(absoluteDenyPermissions);

        // A one-element list lets the single-rule call go through the batch path.
        List rules = new ArrayList();
        rules.add(acl);

        try {
            createAccessControlRules(rules);

        } catch (WTPropertyVetoException e) {
            // A veto raised while creating the rule reaches the caller as a WTException.
            throw new WTException(e);
        }

        // The result is whatever the list holds at index 0 after the batch call.
        return (AccessControlRule)rules.get(0);

    }  // createAccessControlRule(AdminDomainRef, String, State, WTPrincipalReference, boolean, AccessPermissionSet, AccessPermissionSet, AccessPermissionSet)


    
    /**
     * Delegates with allExceptPrincipal false and an empty absolute-deny set, so this overload can
     * only grant or deny, never absolutely deny.
     */
    @Override
    public void createAccessControlRule(AdminDomainRef domainRef, String typeId
        , State state, WTPrincipalReference principalRef
        , AccessPermissionSet grantMask, AccessPermissionSet denyMask) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled()) 
        {
            logCaller();
        }           
        this.createAccessControlRule(domainRef, typeId, state
            , principalRef, false, grantMask, denyMask
            , new AccessPermissionSet());
    }
    
    //===========================================================================
    // Begin methods related to AccessControlManager interface    
    @Override
    public void deleteAccessControlRule(AdminDomainRef domainRef, String typeId
        , State state, WTPrincipalReference principalRef, boolean allExceptPrincipal) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled()) 
        {
            logCaller();
        }          
    	// The parameter string is built only when trace is enabled. A leading "!" marks
    	// allExceptPrincipal.
    	if (API_PARAMETERS_LOGGER.isTraceEnabled()) 
        {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append("deleteAccessControlRule: ");
	        buffer.append(domainRef);
	        buffer.append(", ");
	        buffer.append(typeId);
	        buffer.append(", ");
	        if (state == null) 
	        {
	        	buffer.append("NULL");
	        } 
	        else 
	        {
	        	// Locale.US keeps the logged state name the same whatever the server locale.
	        	buffer.append(state.getDisplay(Locale.US));
	        }
	        buffer.append("\n    ");
	        if (allExceptPrincipal) 
	        {
	        	buffer.append("!");
	        }
	        buffer.append(principalRef);
	        API_PARAMETERS_LOGGER.trace(buffer.toString());
        }
        if (principalRef == null) 
        {
            Object[] args = { "principal_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        // OWNER and ALL cannot be inverted with allExceptPrincipal, so that combination is
        // rejected before any lookup.
        if ((principalRef.equals(WTPrincipalReference.OWNER) || principalRef.equals(WTPrincipalReference.ALL)) && allExceptPrincipal) 
        {
            Object[] args = { "all_except_principal", principalRef.getName() };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.ALL_EXCEPT_PRINCIPAL_NOT_FOR_PSEUDO_ROLES, args);
        }  
        AccessSelector selector = getRuleSelector(domainRef, typeId, state, false);
        AccessPolicyRule rule = getAccessPolicyRule(selector);
        if (rule == null) 
        {   
            String domainName = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
            Object typeName = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
            Object theState = state == null ? new WTMessage("wt.admin.adminResource", adminResource.ALL_STATES, null) : state;
            Object thePrincipal = principalRef.getUniqueDisplayIdentifier();
            Object theEntry = allExceptPrincipal 
                ? new WTMessage("wt.access.accessResource", accessResource.POLICY_ALL_EXCEPT_PRINCIPAL, (Object[]) null)
                : new WTMessage("wt.access.accessResource", accessResource.POLICY_PRINCIPAL, (Object[]) null);
            Object[] args = { domainName, typeName, theState, thePrincipal, theEntry };
            throw new PolicyRuleDoesNotExistException("wt.access.accessResource", accessResource.POLICY_RULE_DOES_NOT_EXIST, args);
        }
        checkAccess(rule, AccessPermission.DELETE);
        Transaction trans = new Transaction();        
        try 
        {
            trans.start();
            // The rule is restored again inside the transaction so that the entry set edited below
            // is the one read in this transaction.
            rule = (AccessPolicyRule) PersistenceServerHelper.manager.restore(rule, false, true, false, true);
            // Look up the rule's entries for the given principal.
            WTCollection entries = new WTArrayList(getPolicyEntries(rule, principalRef, allExceptPrincipal));
            Collection persisEntries = entries.persistableCollection();
            // A rule that exists but has no entry for this principal is reported with the same
            // exception as a missing rule.
            if (persisEntries.size() == 0) 
            {
                String domainName = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
                Object typeName = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
                Object theState = state == null ? new WTMessage("wt.admin.adminResource", adminResource.ALL_STATES, null) : state;
                Object thePrincipal = principalRef.getUniqueDisplayIdentifier();
                Object theEntry = allExceptPrincipal 
                    ? new WTMessage("wt.access.accessResource", accessResource.POLICY_ALL_EXCEPT_PRINCIPAL, (Object[]) null)
                    : new WTMessage("wt.access.accessResource", accessResource.POLICY_PRINCIPAL, (Object[]) null);
                Object[] args = { domainName, typeName, theState, thePrincipal, theEntry };
                throw new PolicyRuleDoesNotExistException("wt.access.accessResource", accessResource.POLICY_RULE_DOES_NOT_EXIST, args);
            }
            Map entries2Delete = new HashMap();
            List deleteList = new ArrayList(persisEntries);            
            String typeName_ = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
            AccessControlRule rule_ = new AccessControlRule(domainRef, typeName_, state, principalRef);
            rule_.setAllExceptPrincipal(allExceptPrincipal);
            entries2Delete.put(rule_, deleteList);
            AccessControlEvent event = new AccessControlEvent("DELETE_POLICY_RULE",
                entries2Delete);
            // The vetoable event is dispatched before any entry is removed. A listener that vetoes
            // by throwing leaves nothing deleted, and the finally block rolls the transaction
            // back.
            getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
            ModifyAccessPolicySummaryEvent summaryEvent = ModifyAccessPolicySummaryEvent.getSummaryEvent();
            AdminDomainRef dRef = AdminDomainRef.newAdminDomainRef(domainRef);
            // Enforcement is switched off only to read the domain object for the summary event.
            // The finally block restores the previous setting even if getObject throws.
            boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
            AdministrativeDomain domain = null;
            try
            {
                domain = (AdministrativeDomain) dRef.getObject();
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(enforce);
            }
            AclEntrySet entrySet = rule.getEntrySet();            
            Iterator<WTAclEntry> iter = persisEntries.iterator();
            while (iter.hasNext()) 
            {
            	WTAclEntry entry = iter.next();
                // Each entry is removed from the rule's in-memory entry set and from the database,
                // so the isEmpty test below sees the remaining entries.
                entrySet.removeEntry(entry);
                PersistenceServerHelper.manager.remove(entry);
                summaryEvent.contribute(domain, typeId, state, principalRef, allExceptPrincipal, 
                    entry.getAccessPermissionType(), 0L);
            }                        
            // Removing the last entry deletes the whole rule. Otherwise the shrunk rule is saved
            // with access enforcement off.
            if (entrySet.isEmpty()) 
            {
                PersistenceHelper.manager.delete(rule);
            } 
            else 
            {
                boolean enforcedBeforeModify = SessionServerHelper.manager.setAccessEnforced(false);
                try
                {
                    PersistenceHelper.manager.modify(rule);
                }
                finally
                {
                    SessionServerHelper.manager.setAccessEnforced(enforcedBeforeModify);
                }
            }            
            // The policy ACLs are rebuilt inside the transaction, so a failure here also undoes
            // the entry removals.
            updatePolicyAcls(selector);
            trans.commit();
            // Clearing trans marks a successful commit, so the finally block rolls back only when
            // an exception skipped the commit.
            trans = null;
        }
        finally 
        {
            if (trans != null) 
            {
                trans.rollback();
            }
        }
    }    
	
    @Override
    public void createAccessControlRules(List<AccessControlRule> accessControlRules) throws WTException, WTPropertyVetoException
    {        
        if (API_CALLER_LOGGER.isTraceEnabled()) 
        {
            logCaller();
        }
        
        long start = System.currentTimeMillis();
        
        // A null or empty list returns before any transaction is started.
        if (accessControlRules == null || accessControlRules.isEmpty()) 
        {
        	if (API_PARAMETERS_LOGGER.isDebugEnabled()) 
            {
        		API_PARAMETERS_LOGGER.debug(" SACM.createAccessControlRules >>> Null or Empty List, return doing nothing");
        	}
            return;
        }
        
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) 
        {
        	API_PARAMETERS_LOGGER.trace("SACM.createAccessControlRules:  A list of " + accessControlRules.size()
    			+ " AccessControlRules are passed in to be created");
    	}

        //MAP with key:  AccessSelector, value:  List<Index of the object in accessControlRules>
        Map<AccessSelector, List<Integer>> selectorMap = new HashMap<AccessSelector, List<Integer>>();
        
        // Resolve the principal and domain references of the rules
        inflatePrincipalAndDomainRefs(accessControlRules);
        for (int i = 0; i < accessControlRules.size(); i++) 
        {
            AccessControlRule accessControlRule = accessControlRules.get(i); 
            // Null elements are skipped, but indexes still refer to the original list, which is
            // read again with get(index) below.
            if (accessControlRule == null)
            {
                if (LOGGER.isDebugEnabled()) 
                {
                    LOGGER.debug(" SACM.createAccessControlRule >>> Skipping the null rule");
                }
                continue;
            }

            // validate and get the String type from the typeIdentifier in the aclRule object
            accessControlRule = validateAccessControlRule(accessControlRule);
            
            // check the access
            checkAccess(accessControlRule.getDomainRef(), ACCESSPOLICYRULE_CLASSNAME, AccessPermission.CREATE);           
                       
            // Rules sharing a selector share one AccessPolicyRule. For example, with three rules
            // where 0 and 2 have the same domain, type and state, selectorMap holds two keys, one
            // mapping to [0, 2].
            AccessSelector accessSelector = getRuleSelector(accessControlRule.getDomainRef()
                , accessControlRule.getTypeId(), accessControlRule.getState());
            if ((selectorMap.containsKey(accessSelector)) && selectorMap.get(accessSelector) != null) 
            {
                (selectorMap.get(accessSelector)).add(Integer.valueOf(i));
            } 
            else 
            {
                List indexList = new ArrayList<Integer>();
                indexList.add(Integer.valueOf(i));
                selectorMap.put(accessSelector, indexList); 
            }         
        }
        
        Set<AccessSelector> accessSelectors = selectorMap.keySet();
        LookupAprsProcessor processor = new LookupAprsProcessor(accessSelectors);
        QuerySpec querySpec = AccessControlServerHelper.createLookupAprsQuerySpec(accessSelectors);
        if (LOGGER.isDebugEnabled()) 
        {
            LOGGER.debug(" SACM.createAccessControlRules >>> QuerySpec to find AccessPolicyRules " + querySpec);
        }
        Map<AccessControlRule, Map<Integer, WTAclEntry>> entryMaps = new HashMap<AccessControlRule, Map<Integer, WTAclEntry>>();
                
        Transaction trans = new Transaction();        
        try 
        {
            trans.start();

            // APRs are retrieved within a sync block first, new APRs are created inside the sync block; 
            // APRs are then refreshed outside the sync block for creating the entries.
			
            WTCollection persistentPolicyRules = new WTArrayList();
            WTCollection newAprs = new WTArrayList();
            // Finding and inserting the missing policy rules is serialized on this manager
            // instance. Two concurrent callers of the same instance therefore cannot both insert a
            // rule for one selector.
            synchronized (this) 
            {
            	PersistenceHelper.manager.find(querySpec, processor);

            	Map<AccessSelector, AccessPolicyRule> selectorRuleMap = processor.getSelectorsToAccessPolicyRuleMap();
            	Set<AccessSelector> keys = selectorRuleMap.keySet();            	
            	for (AccessSelector key : keys) 
            	{            		
            		AccessPolicyRule apr = selectorRuleMap.get(key);
            		
            		// A new APR can be inserted right away as it is in the critical block
                    if (apr == null) 
                    {
                    	apr = AccessPolicyRule.newAccessPolicyRule(key);                        
                        newAprs.add(apr);
                    } 
                    else 
                    {
                        persistentPolicyRules.add(apr);
                    }
                }            	
                if (!newAprs.isEmpty()) 
                {
                    PersistenceServerHelper.manager.insert(newAprs);
                }
            }
            if (!newAprs.isEmpty()) 
            {
                persistentPolicyRules.addAll(newAprs);
            }
            WTCollection forModification = new WTArrayList();
            // The copy is taken before the refresh, so rules the refresh drops can be found by
            // difference.
            forModification.addAll(persistentPolicyRules);
            RefreshSpec refreshSpec = new RefreshSpec();
            refreshSpec.setLock(true);
            refreshSpec.setDisableAccess(true);
            refreshSpec.setDeleteAction(1);
            refreshSpec.setStaleAction(8);
            CollectionsHelper.manager.refresh(persistentPolicyRules, refreshSpec);

            // rules dropped by the refresh (deleted meanwhile) are left in
            // 'forModification' and inserted again
            forModification.removeAll(persistentPolicyRules);
            if (forModification.size() != 0) 
            {                
                // Re-inserted rules are refreshed with the same spec, so they are locked like the
                // others before their entries are added.
                PersistenceServerHelper.manager.insert(forModification);
                persistentPolicyRules.addAll(forModification);                 
                CollectionsHelper.manager.refresh(forModification, refreshSpec);
            }
            WTCollection allAROS = new WTArrayList();
            ModifyAccessPolicySummaryEvent summaryEvent = ModifyAccessPolicySummaryEvent.getSummaryEvent();
            Iterator iter = persistentPolicyRules.persistableIterator();
            AccessControlRule accessControlRule;
            AccessPolicyRule rule;
            Map<Integer, WTAclEntry> entries;
            List<Integer> indexOfAclRules;
            
            while (iter.hasNext()) 
            {
                rule = (AccessPolicyRule) iter.next();                                
                // This lookup needs the persisted rule's selector to be equal to the key built by
                // getRuleSelector. Otherwise the index list is null.
                indexOfAclRules = selectorMap.get(rule.getSelector());
                for(Integer index : indexOfAclRules) 
                {
                    accessControlRule = accessControlRules.get(index);
                    entries = validateAndConstructWTAclEntries(accessControlRule, rule);
                    allAROS.addAll(entries.values());
                    entryMaps.put(accessControlRule, entries);
                    contributeToModifySummaryEvent(summaryEvent, accessControlRule, entries, false, false);
                } // end of accessControlRules for loop               
            }
            
            // All entries of all rules are inserted in one batch before the policy rules are
            // modified.
            PersistenceServerHelper.manager.insert(allAROS);
            
            // The rules are modified with enforcement off, and the previous setting is restored in
            // finally.
            boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
            try 
            {
                PersistenceHelper.manager.modify(persistentPolicyRules);               
            } 
            finally 
            {
                SessionServerHelper.manager.setAccessEnforced(enforce);
            }
            // ACLs are rebuilt for every selector in the request before commit, so a failure rolls
            // back the rules and entries as well.
            updatePolicyAcls(accessSelectors);
            trans.commit();
            trans = null;
        } 
        catch (WTPropertyVetoException vet) 
        {
            // A property veto is rethrown as WTException after the finally block has rolled back.
            throw new WTException(vet);
        } 
        finally 
        {
            if (trans != null) 
            {
                trans.rollback();
            } 
            else 
            {
                 // entry keys: 0 grant, 1 deny, 2 absolute deny
                 for (AccessControlRule key : entryMaps.keySet()) 
                 {
                    Map<Integer, WTAclEntry> values = entryMaps.get(key);
                    if (values.get(0) != null) 
                    {
                        key.setGrantEntryId(PersistenceHelper.getObjectIdentifier(values.get(0)));
                    }
                    if (values.get(1) != null) 
                    {
                        key.setDenyEntryId(PersistenceHelper.getObjectIdentifier(values.get(1)));
                    }
 
                    if (values.get(2) != null) 
                    {
                        key.setAbsoluteDenyEntryId(PersistenceHelper.getObjectIdentifier(values.get(2)));
                    }
                }    
                long end = System.currentTimeMillis();
                // The elapsed time is logged only for a committed call.
                if (LOGGER_PERFORMANCE.isDebugEnabled()) 
                {
                    LOGGER_PERFORMANCE.debug("SACM.createAccessControlRules >>> Total time taken to create " + accessControlRules.size() + " AccessControlRules is " + (end - start));
                }
            }
        }
    }

    /**
     * Removes the given ACL entries from each policy rule, deletes rules left without entries and
     * modifies the rest, all in one transaction. A null map, an empty map or a rule mapped to a
     * null or empty entry set is rejected before anything is read.
     */
    @Override
    public void deleteAccessControlRules(WTKeyedHashMap rulesMap,
            AccessControlManagerSvr.DeleteResolution deleteResolution) throws WTException,
            WTPropertyVetoException {

        long startTime = System.currentTimeMillis();

        if (rulesMap == null) {
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", adminResource.NULL_PARAMETER,
                    new Object[] { "rulesMap" });
        }
        if (rulesMap.isEmpty()) {
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", adminResource.INVALID_PARAMETER,
                    new Object[] { "rulesMap" });
        }

        Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> aclEntriesByRule = new HashMap<AccessControlRuleSelector, Map<Integer, WTAclEntry>>();
        Map<AccessSelector, Set<AccessControlRule>> rulesBySelector = new HashMap<AccessSelector, Set<AccessControlRule>>();
        Map<AccessControlRuleSelector, AccessPolicyRule> policyRuleBySelector = new HashMap<AccessControlRuleSelector, AccessPolicyRule>();
        Set<AccessSelector> selectorsToUpdate = new HashSet<AccessSelector>();
        
        WTSet rulesSet = rulesMap.wtKeySet();
        Collection<AccessPolicyRule> rules = rulesSet.persistableCollection();
        WTSet entriesSet;     
        WTHashSet entries = new WTHashSet();
 	
        for (AccessPolicyRule rule : rules) {
        	entriesSet = (WTSet) rulesMap.get(rule);
            
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(" SACM.deleteAccessControlRules >>> Input AccessPolicyRule: "+ rule);
              LOGGER.debug(" SACM.deleteAccessControlRules >>>   Input entriesSet: "+ entriesSet);
            }
        	
            if (entriesSet == null || entriesSet.isEmpty()) {
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER,
                        new Object[] { "rulesMap.entriesSet" });
            }
            entries.addAll(entriesSet);
        }

        // Access is checked before the transaction starts, so a refused caller never takes row
        // locks.
        checkAccess(rulesSet, AccessPermission.DELETE);

        ModifyAccessPolicySummaryEvent summaryEvent = ModifyAccessPolicySummaryEvent
                .getSummaryEvent();

        Transaction t = new Transaction();
        try {
            t.start();

            // Rows are locked for the rest of the transaction, so concurrent edits wait until
            // commit or rollback; access checks are off here because DELETE was checked above.
            RefreshSpec refreshSpec = new RefreshSpec();
            refreshSpec.setLock(true);
            refreshSpec.setDisableAccess(true);
            refreshSpec.setDeleteAction(1);
            refreshSpec.setStaleAction(8);

            CollectionsHelper.manager.refresh(rulesSet, refreshSpec);
            
            CollectionsHelper.manager.refresh(entries, refreshSpec);

            String typeInternalName;
            String selectorState;
            AdminDomainRef domainRef;
            State state;
            AccessSelector selector;
            
            for (AccessPolicyRule rule : rules) {
            	typeInternalName = TypedUtility.getExternalTypeIdentifier(rule.getSelector().getTypeId());
            	selector = rule.getSelector();
            	selectorsToUpdate.add(selector);
            	
                entriesSet = (WTSet) rulesMap.get(rule);
                
                domainRef = rule.getDomainRef();
                
                state = null;

                selectorState = selector.getStateName();
                // A selector state of ALL is kept as a null state, which the rule constructor
                // reads as every state.
                if (!selectorState.equals("ALL")) {
                    state = State.toState(selectorState);
                }

                if (entriesSet.size() == 0) {
                    //Delete set is empty
                    String postId = AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
                    Object[] inputArgs = new Object[] {
                            postId,
                            TypedUtility.getExternalTypeIdentifier(selector.getTypeId()),
                            selectorState == null ? new WTMessage("wt.admin.adminResource", adminResource.ALL_STATES, null) : selectorState,
                            null, //principal name is not available at this point
                            null, //permission type
                            new WTMessage("wt.access.accessResource", accessResource.POLICY_PRINCIPAL, (Object[]) null)
                    };
                    throw new WTInvalidParameterException("wt.access.accessResource", accessResource.SECURED_INFORMATION, inputArgs);
                }

                Iterator iter = entriesSet.persistableIterator();
                WTAclEntry entry;
                Object principal_ref = null;
                while (iter.hasNext()) {
                    entry = (WTAclEntry) iter.next();
                    
            		AccessControlRule aRule;
            		WTPrincipalReference principalRef = entry.getPrincipalReference();

                    // Use this AccessControlRule constructor to account for all-except-principal.
                    aRule = new AccessControlRule(domainRef, typeInternalName, state, principalRef);
                    aRule.setAllExceptPrincipal(entry.isAllExceptPrincipal());

                    AccessControlRuleSelector aclRuleSelector = aRule.getAccessControlRuleSelector();
                    policyRuleBySelector.put(aclRuleSelector, rule);
                    
                    if (rulesBySelector.get(selector) == null) {
                    	Set<AccessControlRule> ruleSet = new HashSet<AccessControlRule>();
                    	ruleSet.add(aRule);
                    	rulesBySelector.put(selector, ruleSet);
                    } else {
                    	rulesBySelector.get(selector).add(aRule);
                    }
                    
                    Map<Integer, WTAclEntry> aDiffAclEntryMap;
                    
                    // One entry per permission type per selector; a second entry of the same type
                    // for the same principal replaces the first in this map.
                    if ((aDiffAclEntryMap = aclEntriesByRule.get(aclRuleSelector)) == null) {
                    	aDiffAclEntryMap = new HashMap<Integer, WTAclEntry>();
                    	aDiffAclEntryMap.put(entry.getPermissionType(), entry);
                    	aclEntriesByRule.put(aclRuleSelector, aDiffAclEntryMap);
                    } else {
                    	aclEntriesByRule.get(aclRuleSelector).put(entry.getPermissionType(), entry);
                    }
                }
            }
            
            // The lookup needs the selector of each policy rule keyed by its object id.
            Map<Long, AccessSelector> selectorsById = new HashMap<Long, AccessSelector>();
            
            // Map each policy rule id to its selector
            Iterator iter = rulesSet.persistableIterator();
            while (iter.hasNext()) {
            	AccessPolicyRule rule = (AccessPolicyRule) iter.next();
            	long ruleId = rule.getPersistInfo().getObjectIdentifier().getId();
            	selector = rule.getSelector();
            	selectorsById.put(ruleId, selector);
            }
 
            // Look up the current ACL entries of the policy rules.
            Set<AccessControlRuleSelector> rulesInMap = new HashSet<AccessControlRuleSelector>();
            // A copy is passed so later removals from aclEntriesByRule do not change the set the
            // lookup got.
            rulesInMap.addAll(aclEntriesByRule.keySet());
            
            Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> policyAclMap =
        			AccessControlServerHelper.lookupAclEntriesByApr(rulesBySelector, rulesInMap, selectorsById);
            
            /* 
             * Check that the ACLs of each Access Control Rule about to be deleted match the
             * current ACLs of the rule in the database. On a mismatch the resolution decides
             * what happens.
             */
            Set<AccessControlRule> misMatchingRules = new HashSet<AccessControlRule>();
            
            
        	Set<AccessControlRuleSelector> rulesToRemove = new HashSet<AccessControlRuleSelector>();
            Map<Integer, WTAclEntry> aDiffAclEntryMap;
        	Map<Integer, WTAclEntry> aCurrentAclEntryMap;
        	
            for (AccessControlRuleSelector aRuleSelector : aclEntriesByRule.keySet()) {
            	aDiffAclEntryMap = aclEntriesByRule.get(aRuleSelector);
            	aCurrentAclEntryMap = policyAclMap.get(aRuleSelector);
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" SACM.deleteAccessControlRules >>> AccessControlRule: "+ aRuleSelector);
                    LOGGER.debug(" SACM.deleteAccessControlRules >>>   aclsToDelete: " + aDiffAclEntryMap);
                    LOGGER.debug(" SACM.deleteAccessControlRules >>>   existingAcls: " + aCurrentAclEntryMap);
                }
                
            	if (aCurrentAclEntryMap == null) {
            		// Does not exist, so ignore this.
            		if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" SACM.deleteAccessControlRules >>> Access Control Rule does not exist, so ignore it: " + aRuleSelector);
                    }
            		// A selector with no ACL entries in the database is dropped silently and
            		// counts as neither a mismatch nor a deletion.
            		aclEntriesByRule.remove(aRuleSelector);
            		continue;
            	} else if (aDiffAclEntryMap.entrySet().equals(aCurrentAclEntryMap.entrySet())) {
                    // The requested ACLs are the same as those currently in the DB, so the rule can be deleted.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" SACM.deleteAccessControlRules >>> Delete: "+ aRuleSelector);
                    }   		    		
                    continue;
    		    }
                
                // There is a mismatch, so need to check resolution. 
        	    switch (deleteResolution) {
            	// OVERWRITE_RULE keeps the requested entries, so only those are removed and any
            	// other current entries stay.
            	case OVERWRITE_RULE:
  	                if (LOGGER.isDebugEnabled()) {
  	                    LOGGER.debug(" SACM.deleteAccessControlRules >>> OVERWRITE_RULE: "+ aRuleSelector);
  	                }
  	    		    break;		            		
        		
	            case FORCE_DELETE:
	                if (LOGGER.isDebugEnabled()) {
	                    LOGGER.debug(" SACM.deleteAccessControlRules >>> FORCE_DELETE: "+ aRuleSelector);
	                }
	                // FORCE_DELETE swaps the requested entries for the ones now stored, so every
	                // current entry of the selector is removed, even ones the caller did not pass.
	                aDiffAclEntryMap.clear();
	                aDiffAclEntryMap.putAll(aCurrentAclEntryMap);
	                break;
	
	            case SKIP_DELETE:
	                if (LOGGER.isDebugEnabled()) {
	                    LOGGER.debug(" SACM.deleteAccessControlRules >>> SKIP_DELETE: "+ aRuleSelector);
	                }
	
	                // Removal is deferred to after the loop and applies only when no
	                // THROW_EXCEPTION mismatch was found.
	                rulesToRemove.add(aRuleSelector);
	                break;
	
	            case THROW_EXCEPTION:

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" SACM.deleteAccessControlRules >>> THROW_EXCEPTION: "+ aRuleSelector);
                    }

            		AccessControlRule aRule = new AccessControlRule();
            		aRule.setAccessControlRuleSelector(aRuleSelector);

            		// permission type 0 = grant, 1 = deny, 2 = absolute deny
            		WTAclEntry grantEntry = aDiffAclEntryMap.get(0);
            		if ((grantEntry != null) && (grantEntry.getPermissionType() == 0)) {
	            		aRule.setGrantPermissions(grantEntry.getPermissionSet());
	                	aRule.setGrantEntryId(PersistenceHelper.getObjectIdentifier(grantEntry));
            		}
            		
            		WTAclEntry denyEntry = aDiffAclEntryMap.get(1);
            		if ((denyEntry != null) && (denyEntry.getPermissionType() == 1)) {
	            		aRule.setDenyPermissions(denyEntry.getPermissionSet());
	                	aRule.setDenyEntryId(PersistenceHelper.getObjectIdentifier(denyEntry));
            		}

            		WTAclEntry absoluteDenyEntry = aDiffAclEntryMap.get(2);
            		if ((absoluteDenyEntry != null) && (absoluteDenyEntry.getPermissionType() == 2)) {
	            		aRule.setAbsoluteDenyPermissions(absoluteDenyEntry.getPermissionSet());
	                	aRule.setAbsoluteDenyEntryId(PersistenceHelper.getObjectIdentifier(absoluteDenyEntry));
            		}            			
            		
                    misMatchingRules.add(aRule);
                    break;
	
	            default:

	                if (LOGGER.isDebugEnabled()) {
	                    LOGGER.debug(" SACM.deleteAccessControlRules >>> default "+ aRuleSelector);
	                }

                	 throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER,
	                         new Object[] { "deleteResolution" });

        	    }
            }

            // See if any mismatches require us to throw a MismatchedAccessControlRulesException.
            if (!misMatchingRules.isEmpty()) {
            	MismatchedAccessControlRulesException e = new MismatchedAccessControlRulesException(null, "wt.access.accessResource", accessResource.MISMATCHED_RULES, (Object[]) null);
            	e.setAccessControlRules(misMatchingRules);
            	throw e;
            } else if ( !rulesToRemove.isEmpty()) {
            	// SKIP_DELETE case: drop the skipped rules from the map.
            	for (AccessControlRuleSelector ruleToRemove : rulesToRemove) {
            		aclEntriesByRule.remove(ruleToRemove);
            	}
            }

            WTSet policiesToModify = new WTHashSet();
            WTSet policiesToDelete = new WTHashSet();
            WTSet aclsToRemove = new WTHashSet();
            // Map for the AccessControlEvent.
            Map<AccessControlRule, List<WTAclEntry>> aclEntriesToRemoveByRule = new HashMap<AccessControlRule, List<WTAclEntry>>();
            AccessControlRule accessControlRule;
            List<WTAclEntry> allEntries;
       	
            for (AccessControlRuleSelector aRuleSelector : aclEntriesByRule.keySet()) {
                aDiffAclEntryMap = aclEntriesByRule.get(aRuleSelector);
                // At most one entry per permission type (grant, deny, absolute deny).
                allEntries = new ArrayList<WTAclEntry>(3);
                WTSet aclsOfRule = new WTHashSet();
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("SACM.updateAccessControlRules >>  WTAclEntrys for AccessControlRule  " + aRuleSelector + " are : "
                            + aDiffAclEntryMap);
                }
                                
                if (aDiffAclEntryMap != null && aDiffAclEntryMap.values() != null) {
                	aclsToRemove.addAll(aDiffAclEntryMap.values());
                	aclsOfRule.addAll(aDiffAclEntryMap.values());
                }
                
                AccessPolicyRule policyRuleToUpdate = policyRuleBySelector.get(aRuleSelector);
                AclEntrySet currentEntries = policyRuleToUpdate.getEntrySet();

                Iterator iterator = aclsOfRule.persistableIterator();
                while (iterator.hasNext()) {
					WTAclEntry wtAclEntry = (WTAclEntry) iterator.next();
					currentEntries.removeEntry(wtAclEntry);
					allEntries.add(wtAclEntry);
                }

                // Several selectors can map to the same policy rule, so an earlier pass may have
                // queued it for modify; once its entry set is empty it moves to the delete set
                // instead.
                if (currentEntries.isEmpty()) {
                	policiesToModify.remove(policyRuleToUpdate);
                	policiesToDelete.add(policyRuleToUpdate);                	
                } else {
                	policiesToModify.add(policyRuleToUpdate);
                }
                
                // This is the key into the map for the Event
            	accessControlRule = new AccessControlRule();
            	accessControlRule.setAccessControlRuleSelector(aRuleSelector);
            	
            	// Put the WTAclEntries and accessControlRule into the map
            	aclEntriesToRemoveByRule.put(accessControlRule, allEntries);
            	
            	contributeToModifySummaryEvent(summaryEvent, accessControlRule,
                        aDiffAclEntryMap, false, true);
            }
            
            // generate a DELETE_POLICY_RULE event if the map is not empty
            if (!(aclEntriesToRemoveByRule.isEmpty())) {
            
			// The vetoable event is dispatched before any removal, so a listener that vetoes stops
			// the deletion while the transaction can still roll back.
			AccessControlEvent aclEvent = new AccessControlEvent("DELETE_POLICY_RULE",
							aclEntriesToRemoveByRule);
			getManagerService().dispatchVetoableMultiObjectEvent(aclEvent,
							aclEvent.getEventKey());
            }
           
            
            // In the FORCE_DELETE case, refresh the entries to remove that were not refreshed yet.
            if (deleteResolution == AccessControlManagerSvr.DeleteResolution.FORCE_DELETE){
                WTHashSet staleACLs = new WTHashSet();
                staleACLs.addAll(aclsToRemove);
                staleACLs.removeAll(entries);

            	if (! staleACLs.isEmpty()) {
                    CollectionsHelper.manager.refresh(staleACLs, refreshSpec);
                }
            }
 		    
            
            
 	        if (!aclsToRemove.isEmpty()) {
                PersistenceServerHelper.manager.remove(aclsToRemove);
            }

            if (!policiesToDelete.isEmpty()) {
            	PersistenceHelper.manager.delete(policiesToDelete);
            }
            
 	        if (!policiesToModify.isEmpty()) {
	                // Disable access control on modify.
	                boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
	                try {
	                    PersistenceHelper.manager.modify(policiesToModify);
	                } finally {
	                    SessionServerHelper.manager.setAccessEnforced(isEnforced);
	                }
	            }
 	        
 	        // Update the policy ACLs of the affected selectors
 	        if (!selectorsToUpdate.isEmpty()) {
 	        	// Runs after the policy rows change so the rebuilt ACLs reflect the deletions.
 	        	updatePolicyAcls(selectorsToUpdate);
 	        }
 	        
            // Clearing t after commit makes the finally block roll back only when something threw
            // first.
            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
            // Timing is logged on failure too; the count covers only rules still in the map after
            // filtering.
            long endTime = System.currentTimeMillis();

            if (LOGGER_PERFORMANCE.isDebugEnabled()) {
                LOGGER_PERFORMANCE
                        .debug("SACM.deleteAccessControlRules >>> Total time taken to delete "
                                + aclEntriesByRule.size()
                                + " AccessControlRules is "
                                + (endTime - startTime));
            }

        }
    }

    @Override
    public void deleteAccessControlRules(AdminDomainRef domainref) throws WTException {

        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        if ( domainref == null )  {
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", adminResource.NULL_PARAMETER,
                    new Object[] { "domain_ref" });
        }
        checkAccess( domainref, AccessPolicyRule.class.getName(), AccessPermission.DELETE ) ;

        Transaction t = new Transaction();
        try {
            t.start();
            // The table lock keeps new policy rules for this domain from appearing between the
            // query and the delete.
            PersistenceServerHelper.manager.lock( AccessPolicyRule.class );
            QuerySpec qsPol = new QuerySpec( AccessPolicyRule.class );
            SearchCondition condition =
                    new SearchCondition( AccessPolicyRule.class, "selector.ownerRef.key",
                            "=", domainref.getKey() );
            qsPol.appendWhere( condition, FROM_INDEX );

            QueryResult qrPol = PersistenceServerHelper.manager.query( qsPol );
            WTSet polIds = new WTHashSet( qrPol ) ;
            // A domain without policy rules commits with no changes.
            if( !polIds.isEmpty() ) {
                QuerySpec qsAcl = new QuerySpec( WTAclEntry.class );
                qsAcl.setQueryLimit(-1) ;
                SearchCondition scPolIds =
                        new SearchCondition( WTAclEntry.class, "aclReference.key.id", polIds.toIdArray() );
                qsAcl.appendWhere( scPolIds, FROM_INDEX );
                QueryResult qrACLs = PersistenceServerHelper.manager.query( qsAcl );
                WTKeyedHashMap policyRuleToAclEntryMap = new WTKeyedHashMap() ;
                // Entries are grouped under the reference of their owning policy rule, which is
                // the map shape the bulk delete expects.
                while( qrACLs.hasMoreElements() ) {
                    WTAclEntry aclEntry = (WTAclEntry)qrACLs.nextElement() ;
                    ObjectReference objRef = aclEntry.getAclReference() ;
                    if( policyRuleToAclEntryMap.get( objRef ) == null ) {
                        WTSet aclSet = new WTHashSet() ;
                        aclSet.add( aclEntry ) ;
                        policyRuleToAclEntryMap.put( objRef, aclSet );
                    } else {
                        WTSet aclSet = (WTSet)policyRuleToAclEntryMap.get( objRef ) ;
                        aclSet.add( aclEntry ) ;
                    }

                }

                try {
                    // Policy rules that own no ACL entries never enter the map, so they are left
                    // in place.
                    if( !policyRuleToAclEntryMap.isEmpty() ) {
                        // The nested call starts its own transaction inside this one; the outer
                        // commit or rollback decides the outcome.
                        deleteAccessControlRules( policyRuleToAclEntryMap,
                                AccessControlManagerSvr.DeleteResolution.FORCE_DELETE );
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("SACM.deleteAccessControlRules >>  policyRuleToAclEntryMap is empty");
                        }
                    }
                } catch (WTPropertyVetoException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("SACM.deleteAccessControlRules >>  Error deleting domainRef =  " + domainref );
                    }
                    // The veto is rethrown as WTException, since this method does not declare
                    // WTPropertyVetoException.
                    throw new WTException( e ) ;
                }    
            }

            
            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }

    }

    /**
     * Gets a access control rule.
     * @param domainRef The domain reference.
     * @param typeName The type identifier.
     * @param state The state, ALL if null.
     * @param principal_ref The principal reference.
     * @param allExceptPrincipal set to true to lookup all-except-principal ACL entries.
     * @throws wt.util.WTException
     */
    @Override
    public AccessControlRule getAccessControlRule(AdminDomainRef domainRef,
                                                  String typeName,
                                                  State state,
                                                  WTPrincipalReference principal_ref,
                                                  boolean allExceptPrincipal) throws WTException {

        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal_ref == null) {
            throw new WTInvalidParameterException(null,
            "wt.admin.adminResource", adminResource.NULL_PARAMETER,
                new Object[] { "principal_ref" });
        }
        // OWNER and ALL cannot be combined with all-except-principal.
        if ((principal_ref.equals(WTPrincipalReference.OWNER) ||
             principal_ref.equals(WTPrincipalReference.ALL)) && allExceptPrincipal) {
            Object[] inputs = new Object[] {
                "all_except_principal",
                principal_ref.getName()
            };
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                accessResource.ALL_EXCEPT_PRINCIPAL_NOT_FOR_PSEUDO_ROLES, inputs);
        }

        // obtain the internal selector
        AccessSelector selector = getRuleSelector(domainRef, typeName, state);

        // obtain the corresponding access policy rule
        AccessPolicyRule apr = getAccessPolicyRule(selector);
        // Returns null when the selector has no policy rule or the principal has no entries in it.
        if ( apr == null ) return null;

        // look for the acl entries for the given principal in the
        // given apr
        QueryResult qr = getPolicyEntries( apr, principal_ref, allExceptPrincipal );
        if (qr.size() == 0) {
            return null;
        }

        AccessControlRule acr =
            new AccessControlRule( selector, principal_ref, allExceptPrincipal );

        AccessPermissionSet effSet = null ;

        while (qr.hasMoreElements()) {
            WTAclEntry entry = (WTAclEntry) qr.nextElement();
            AccessPermissionSet permSet = entry.getPermissionSet();

            // restrict permissions to those authorized for the
            // given resource
            if ( !permSet.contains( AccessPermission.ALL ) ) {
                if ( effSet == null ) {
                    effSet = getPermissionsForType( selector.getTypeId() );
                }
                permSet = permSet.getIntersection( effSet );
            }

            // permission type 0 = grant, 1 = deny, 2 = absolute deny
            if ( entry.getPermissionType() == 0 ) {
                acr.setGrantPermissions( permSet );
                acr.setGrantEntryId(
                PersistenceHelper.getObjectIdentifier(entry) );
            } else if ( entry.getPermissionType() == 1 ) {
                acr.setDenyPermissions( permSet );
                acr.setDenyEntryId(
                PersistenceHelper.getObjectIdentifier(entry) );
            } else if ( entry.getPermissionType() == 2 ) {
                acr.setAbsoluteDenyPermissions( permSet );
                acr.setAbsoluteDenyEntryId(
                    PersistenceHelper.getObjectIdentifier(entry) );
            }
        }

        return acr;
    }

    @Override
    public Collection<AccessControlRule> getAccessControlRules(AdminDomainRef domainRef) throws WTException {
        return getAccessControlRules(domainRef, false);
    }

    @Override
    public void updateAccessControlRules(List<AccessControlRule> rules)
            throws WTException, WTPropertyVetoException {
        long startTime = System.currentTimeMillis();
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        // A null or empty list returns before a transaction is started, so nothing is locked or
        // logged as timing.
        if (rules == null || rules.isEmpty()) {
            if (API_PARAMETERS_LOGGER.isDebugEnabled()) {
                API_PARAMETERS_LOGGER
                        .debug(" SACM.updateAccessControlRules >>> Null or Empty List, return doing nothing");
            }
            return;
        }
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER
                    .trace("SACM.updateAccessControlRules:  A list of "
                            + rules.size()
                            + " AccessControlRules are passed in to be updated");
        }
        WTSet domRefSet = new WTHashSet();
        Set toUpdate = new HashSet();
        WTCollection createSet = new WTArrayList();
        WTCollection updateSet = new WTArrayList();
        WTSet removeSet = new WTHashSet();
        WTHashSet oidSet = new WTHashSet();
        /*
         * All AccessPolicyRule Objects which should be updated
         */
        WTSet sResultSet = new WTHashSet();
        /*
         * This map stores, per rule index, the updated WTAclEntry objects by
         * permission type; after commit it is used to set the entry oids on the rules
         */
        Map ruleAndEntryMap = new HashMap();

        // Map of selector and AccessPolicyRule which has to be Updated
        Map policyRuleMap = new HashMap();

        Transaction tx = new Transaction();
        try {
            tx.start();
            /* validate each rule and collect the entry oids we have received */
            for (AccessControlRule acRule : rules) {
                // Null elements are skipped here and in both later loops, so they never reach the
                // database work or the oid write-back.
                if (acRule == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                                " SACM.updateAccessControlRules >>> Skipping the null rule");
                    }
                    continue;
                }
                acRule = validateAccessControlRule(acRule);
                // A rule with no entry oid at all is rejected. Because the transaction has
                // started, the exception rolls back work on earlier rules too.
                if (acRule.getGrantEntryId() == null
                        && acRule.getDenyEntryId() == null
                        && acRule.getAbsoluteDenyEntryId() == null) {
                    // Must have at least one AclEntry
                    throw new WTInvalidParameterException(
                            " AccessControlRule does not have oid set for any of the entry types");
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" SACM.updateAccessControlRules >>> Collecting oids for rule "
                            + acRule);
                }
                domRefSet.add(acRule.getDomainRef());
                if (acRule.getGrantEntryId() != null) {
                    oidSet.add(acRule.getGrantEntryId());
                }
                if (acRule.getDenyEntryId() != null) {
                    oidSet.add(acRule.getDenyEntryId());
                }
                if (acRule.getAbsoluteDenyEntryId() != null) {
                    oidSet.add(acRule.getAbsoluteDenyEntryId());
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" SACM.updateAccessControlRules >>>  Grant oid "
                            + acRule.getGrantEntryId() + "Deny oid "
                            + acRule.getDenyEntryId() + " AbsDeny oid "
                            + acRule.getAbsoluteDenyEntryId());
                }
            }
            // Inflation only runs when at least one domain reference was collected.
            if (domRefSet.size() > 0) {
                domRefSet.inflate();
            }
            // Refresh the entries with a lock on their rows and access checks disabled
            RefreshSpec refreshSpec = new RefreshSpec();
            // Entries and, below, their policy rules are re-read with row locks and without access
            // checks. Concurrent updates of the same rows therefore wait for this transaction to
            // finish.
            refreshSpec.setLock(true);
            refreshSpec.setDisableAccess(true);
            refreshSpec.setDeleteAction(4);
            CollectionsHelper.manager.refresh(oidSet, refreshSpec);
            /*
             * Get Acl References which are AccessPolicyRule
             */
            Collection oidCollection = oidSet.persistableCollection();
            WTSet aclSet = new WTHashSet();
            // Every refreshed oid is cast to WTAclEntry, so each oid passed in on a rule must name
            // an ACL entry.
            for (Iterator oIt = oidCollection.iterator(); oIt.hasNext();) {
                WTAclEntry tempEntry = (WTAclEntry) oIt.next();
                aclSet.add(tempEntry.getAclReference());
            }
            CollectionsHelper.manager.refresh(aclSet, refreshSpec);
            Set selectorSet = new HashSet();
            Map selectorKeyAccessControlRuleMap = new HashMap();
            /*
             * Get a map of AccessSelector and AccessControlRule, which will be used for
             * looking up the entries of all the rules
             */
            for (AccessControlRule acRule : rules) {
                if (acRule == null) {
                    continue;
                }
                AccessControlRuleSelector ruleSelector = acRule
                        .getAccessControlRuleSelector();
                selectorSet.add(ruleSelector);
                AccessSelector selectorKey = ruleSelector.getSelector();
                Set acRuleSet = (Set) selectorKeyAccessControlRuleMap
                        .get(selectorKey);
                if (acRuleSet == null) {
                    acRuleSet = new HashSet();
                    selectorKeyAccessControlRuleMap.put(selectorKey,
                            acRuleSet);
                }
                acRuleSet.add(acRule);
            }
            /*
             * Map of AccessPolicyRule id to its AccessSelector, used to look up the
             * WTAclEntry objects of all the rules at once
             */
            Map aclByRule = new HashMap();
            for (Iterator itr = aclSet.persistableIterator(); itr
                    .hasNext();) {
                AccessPolicyRule currentRule = (AccessPolicyRule) itr.next();
                long aprId = currentRule.getPersistInfo().getObjectIdentifier().getId();
                AccessSelector ruleSelector = currentRule.getSelector();
                aclByRule.put(aprId, ruleSelector);
            }
            /*
             * Get the AclEntries for all the rules and store them per AccessControlRuleSelector
             */
            Map aclByKey = AccessControlServerHelper
                    .lookupAclEntriesByApr(selectorKeyAccessControlRuleMap,
                            selectorSet, aclByRule);
            // This loop is index-based because the index i is the key into ruleAndEntryMap. That
            // map is later resolved back to the rule with rules.get(key).
            for (int i = 0; i < rules.size(); i++) {
                AccessControlRule rule = rules.get(i);
                if (rule == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                                " SACM.updateAccessControlRules >>> Skipping the null rule");
                    }
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                                " SACM.updateAccessControlRules >>> processing  [" + i
                                        + "] rule " + rule);
                    }
                    WTAclEntry grantEntry = null;
                    WTAclEntry denyEntry = null;
                    WTAclEntry absDenyEntry = null;
                    WTAclEntry useEntry 	= null;
                    WTAclEntry removedEntry = null;
                    /*
                     * AclEntry Map which will be used to keep track of WTAclEntry as per AclEntry type
                     */
                    Map aclEntryMap;
                    // Get the AclEntry associated with this rule

                    Map aclMapForKey = (Map) aclByKey
                            .get(rule.getAccessControlRuleSelector());

                    // Grant Entry
                    if (rule.getGrantEntryId() != null) {
                        // The oid was added to oidSet in the first loop, so its reference resolves
                        // to the locked, refreshed entry.
                        Persistable persistable = oidSet.getReference(rule
                                .getGrantEntryId()).getObject();
                        grantEntry = (WTAclEntry) persistable;
                    } else {
                        // With no grant oid and no grant permissions, any existing grant entry
                        // found for this selector is picked up with its mask cleared to 0. It is
                        // then handed to processWTAclEntryForUpdate like any other entry. The map
                        // is read with autoboxed Integer keys 0, 1 and 2, so the lookup result
                        // must use the same keys.
                        if (rule.getGrantPermissions() == null && aclMapForKey != null
                                && aclMapForKey.get(0) != null) {
                            grantEntry = (WTAclEntry) aclMapForKey.get(0);
                            grantEntry.setPermissionMask(0L);
                        }
                    }
                    // Deny Entry
                    if (rule.getDenyEntryId() != null) {
                        Persistable persistable = oidSet.getReference(rule
                                .getDenyEntryId()).getObject();
                        denyEntry = (WTAclEntry) persistable;
                    } else {
                        if (rule.getDenyPermissions() == null && aclMapForKey != null
                                && aclMapForKey.get(1) != null) {
                            denyEntry = (WTAclEntry) aclMapForKey.get(1);
                            denyEntry.setPermissionMask(0L);
                        }
                    }
                    // Absolute Deny Entry
                    if (rule.getAbsoluteDenyEntryId() != null) {
                        Persistable persistable = oidSet.getReference(rule
                                .getAbsoluteDenyEntryId()).getObject();
                        absDenyEntry = (WTAclEntry) persistable;
                    } else {
                        if (rule.getAbsoluteDenyPermissions() == null
                                && aclMapForKey != null && aclMapForKey.get(2) != null) {
                            absDenyEntry = (WTAclEntry) aclMapForKey.get(2);
                            absDenyEntry.setPermissionMask(0L);
                        }
                    }
                    /*
                     * One of the Grant, Deny and AbsoluteDeny WTAclEntry objects is used
                     * to get the AccessPolicyRule from its Acl reference
                     */
                    if (grantEntry != null) {
                        useEntry = grantEntry;
                    } else if (denyEntry != null) {
                        useEntry = denyEntry;
                    } else {
                        useEntry = absDenyEntry;
                    }
                    AccessSelector cachedSelectorKey = rule.getSelector();
                    AccessPolicyRule aprObjectFromRuleMap =
                            (AccessPolicyRule) policyRuleMap
                                    .get(cachedSelectorKey);
                    AccessPolicyRule accessPolicyRuleObject = null;

                    // One AccessPolicyRule instance is kept per selector. All rules that share a
                    // selector therefore update the same object, and the modify call below
                    // persists it once.
                    if (policyRuleMap.get(cachedSelectorKey) == null) {
                        // Does not exist yet, so get the object and put it in the map
                        accessPolicyRuleObject = (AccessPolicyRule) useEntry
                                .getAclReference().getObject();
                        policyRuleMap.put(cachedSelectorKey, accessPolicyRuleObject);
                    } else {
                        // It is already present in the map, put there for another
                        // AccessControlRule with the same selector
                        accessPolicyRuleObject = aprObjectFromRuleMap;
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                                " SACM.updateAccessControlRules >>> AccessPolicyRule for the rule ["
                                        + i + "] is " + accessPolicyRuleObject);
                    }
                    aclEntryMap = new HashMap();
                    // useEntry is reassigned for each permission type. After this loop it no
                    // longer holds the entry used to find the policy rule.
                    for (int j = 0; j < PERMISSION_TYPES.length; j++) {
                        if (PERMISSION_TYPES[j] == 0) {
                            useEntry = grantEntry;
                        } else if (PERMISSION_TYPES[j] == 1) {
                            useEntry = denyEntry;
                        } else if (PERMISSION_TYPES[j] == 2) {
                            useEntry = absDenyEntry;
                        }
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(
                                    " SACM.updateAccessControlRules >>> processing WTAclEntry "
                                            + useEntry + " for the rule [" + i + "]");
                        }
                        WTAclEntry[] entriesToProcess = processWTAclEntryForUpdate(rule,
                                PERMISSION_TYPES[j], accessPolicyRuleObject, useEntry);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(
                                    " SACM.updateAccessControlRules >>> WTAclEntrys array for create/udpate/delete "
                                            + entriesToProcess);
                        }
                        // Index 0: entry to create, 1: entry to update, 2: entry to delete
                        if (entriesToProcess[0] != null) {
                            createSet.add(entriesToProcess[0]);
                            removedEntry = entriesToProcess[0];
                            aclEntryMap.put(PERMISSION_TYPES[j], removedEntry);
                        } else if (entriesToProcess[1] != null) {
                            updateSet.add(entriesToProcess[1]);
                            removedEntry = entriesToProcess[1];
                            aclEntryMap.put(PERMISSION_TYPES[j], removedEntry);
                        } else if (entriesToProcess[2] != null) {
                            removeSet.add(entriesToProcess[2]);
                            aclEntryMap.put(PERMISSION_TYPES[j], null);
                        }
                    }
                    // Keyed by the rule's position in the input list, not by the rule object.
                    ruleAndEntryMap.put(Integer.valueOf(i), aclEntryMap);
                }
            }

            // Selectors whose policy ACLs and AccessPolicyRules have to be updated
            toUpdate.addAll(policyRuleMap.keySet());
            sResultSet.addAll(policyRuleMap.values());
            /*
             * Send ModifyAccessPolicySummaryEvent event
             */
            ModifyAccessPolicySummaryEvent mapse = ModifyAccessPolicySummaryEvent
                    .getSummaryEvent();
            // Summary-event contributions are made before any database write. A failure in a later
            // step still rolls back the writes.
            Iterator i = ruleAndEntryMap.keySet().iterator();
            while (i.hasNext()) {
                Integer key = (Integer) i.next();
                AccessControlRule rule = rules.get(key);
                Map oidMap = (Map) ruleAndEntryMap.get(key);
                contributeToModifySummaryEvent(mapse, rule, oidMap, true, false);
            }

            // Order is insert, update, remove, modify policy rules, then updatePolicyAcls, all
            // inside one transaction. A uniqueness failure on insert becomes an invalid-parameter
            // exception and rolls everything back.
            if (createSet != null && !createSet.isEmpty()) {
                try {
                    PersistenceServerHelper.manager.insert(createSet);
                } catch (UniquenessException e) {

                    if (LOGGER.isDebugEnabled()) {
                        for (Object obj : e.getObjects()) {
                            LOGGER.debug(
                                    " SACM.updateAccessControlRules >>> WTAclEntry responisble for uniqueness exception "
                                            + obj);
                        }
                    }

                    throw new WTInvalidParameterException(e.getMessage());
                }
            }
            if (updateSet != null && !updateSet.isEmpty()) {
                PersistenceServerHelper.manager.update(updateSet);
            }
            if (removeSet != null && !removeSet.isEmpty()) {
                PersistenceServerHelper.manager.remove(removeSet);
            }
            if (sResultSet != null && !sResultSet.isEmpty()) {
                PersistenceHelper.manager.modify(sResultSet);
            }
            updatePolicyAcls(toUpdate);
            tx.commit();
            // Clearing tx is how the finally block tells success from failure. Any exception
            // before this point leaves tx set, and the whole batch of inserts, updates and
            // removals is rolled back.
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            } else {
                // Update all the oids to the committed state
                for (Iterator itr = ruleAndEntryMap.keySet().iterator(); itr
                        .hasNext();) {
                    Integer key = (Integer) itr.next();
                    AccessControlRule modifiedRule = rules.get(key);
                    Map aclEntryMap = (Map) ruleAndEntryMap.get(key);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                                " SACM.updateAccessControlRules >>> updating EntryOids for rule "
                                        + modifiedRule);
                        LOGGER.debug(
                                " SACM.updateAccessControlRules >>> aclEntryMap " + aclEntryMap);
                    }

                    ObjectIdentifier grantOid = aclEntryMap
                            .get(Integer.valueOf(0)) != null
                                    ? PersistenceHelper.getObjectIdentifier(
                                            (Persistable) aclEntryMap
                                                    .get(Integer.valueOf(0)))
                                    : null;
                    ObjectIdentifier denyOid = aclEntryMap
                            .get(Integer.valueOf(1)) != null
                                    ? PersistenceHelper.getObjectIdentifier(
                                            (Persistable) aclEntryMap
                                                    .get(Integer.valueOf(1)))
                                    : null;
                    ObjectIdentifier absDenyOid = aclEntryMap
                            .get(Integer.valueOf(2)) != null
                                    ? PersistenceHelper.getObjectIdentifier(
                                            (Persistable) aclEntryMap
                                                    .get(Integer.valueOf(2)))
                                    : null;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                                " SACM.updateAccessControlRules >>>  updated Grant oid "
                                        + grantOid + "updatd Deny oid " + denyOid
                                        + " updated AbsDeny oid " + absDenyOid);
                    }
                    modifiedRule.setGrantEntryId(grantOid);
                    modifiedRule.setDenyEntryId(denyOid);
                    modifiedRule.setAbsoluteDenyEntryId(absDenyOid);
                }
                // Timing is logged only on success; a failed update logs no duration.
                long endTime = System.currentTimeMillis();
                if (LOGGER_PERFORMANCE.isDebugEnabled()) {
                    LOGGER_PERFORMANCE.debug(
                            "SACM.udpateAccessControlRules >>> Total time taken to update "
                                    + rules.size() + " AccessControlRules is "
                                    + (endTime - startTime));
                }
            }
        }
    }

    /**
     * Builds a single rule from the arguments, fills in the oids of its existing entries and
     * delegates to updateAccessControlRules. The returned rule carries the entry oids as they
     * stand after commit.
     */
    @Override
	public AccessControlRule updateAccessControlRule(AdminDomainRef domainRef,
            String resourceKey, State inputState,
            WTPrincipalReference principalRef, boolean negated,
            AccessPermissionSet grantAccessPermissionSet,
            AccessPermissionSet denyAccessPermissionSet,
            AccessPermissionSet absoluteDenyAccessPermissionSet)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("createAccessControlRule: " + domainRef
                    + ", " + resourceKey + ", "
                    + (inputState == null ? "NULL"
                            : inputState.getDisplay(Locale.US))
                    + "\n    " + (negated ? "!" : "") + principalRef
                    + "\n    grant "
                    + (grantAccessPermissionSet == null ? "NULL"
                            : grantAccessPermissionSet.getDisplay())
                    + "\n    deny "
                    + (denyAccessPermissionSet == null ? "NULL"
                            : denyAccessPermissionSet.getDisplay())
                    + "\n    absolute deny "
                    + (absoluteDenyAccessPermissionSet == null ? "NULL"
                            : absoluteDenyAccessPermissionSet.getDisplay()));
        }
        AccessSelector selector =
                getRuleSelector(domainRef, resourceKey, inputState);
        AccessControlRule acRule = new AccessControlRule(selector, principalRef,
                negated);
        acRule.setGrantPermissions(grantAccessPermissionSet);
        acRule.setDenyPermissions(denyAccessPermissionSet);
        acRule.setAbsoluteDenyPermissions(absoluteDenyAccessPermissionSet);
        // rule validation
        validateAccessControlRule(acRule);
        List<AccessControlRule> argList = new ArrayList<AccessControlRule>();
        try {
            // retrieve the existing policy rule to make sure that the rule does
            // exist
            AccessPolicyRule apr = getAccessPolicyRule(selector);
            if (apr == null) {
                throwPolicyRuleDoesNotExistException(acRule);
            }
            // Each existing entry for this principal and negation supplies the oid for its
            // permission type, so the batch update can find and lock it. Types other than 0, 1 and
            // 2 are ignored, and a repeated type keeps the last oid seen.
            QueryResult aclEntries =
                    getPolicyEntries(apr, principalRef, negated);
            if (aclEntries.size() == 0) {
                throwPolicyRuleDoesNotExistException(acRule);
            } else {
                while (aclEntries.hasMoreElements()) {
                    WTAclEntry tempAclEntry = (WTAclEntry) aclEntries.nextElement();
                    // Add it to the acRule
                    ObjectIdentifier tempObjectIdentifier = PersistenceHelper
                            .getObjectIdentifier(tempAclEntry);
                    if (tempAclEntry.getPermissionType() == 0) {
                        acRule.setGrantEntryId(tempObjectIdentifier);
                    } else if (tempAclEntry.getPermissionType() == 1) {
                        acRule.setDenyEntryId(tempObjectIdentifier);
                    } else if (tempAclEntry.getPermissionType() == 2) {
                        acRule.setAbsoluteDenyEntryId(tempObjectIdentifier);
                    }
                }// end of while
            }
            argList.add(acRule);
            updateAccessControlRules(argList);
        } catch (WTPropertyVetoException e) {

            // Property vetoes from the batch update surface as a plain WTException.
            throw new WTException(e);
        }
        // This is the same acRule object that updateAccessControlRules rewrote after commit.
        return argList.get(0);
    }

    @Override
    public PolicyAcl getPolicyAcl(AccessSelector cachedSelector)
            throws WTException {

        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("=> getPolicyAcl - IN: = " + cachedSelector);
        }

        // The selector must be fully specified; it is the cache key and the basis of the query.
        if (cachedSelector.hasNullFields()) {
            throw new AccessControlException(null, "wt.access.accessResource", accessResource.BAD_ACL_SELECTOR, null);
        }

        // Look for the ACL in the cache
        final AclCache cache = getAclCache();
        PolicyAcl acl = (PolicyAcl) cache.get(cachedSelector);
        if (acl != null) {
            if (POLICY_LOGGER.isDebugEnabled()) {
                logDebugLines(POLICY_LOGGER,
                        "<= getPolicyAcl - OUT - acl from cache: "
                                + acl.getDisplay());
            } else if (REPORT_LOGGER.isDebugEnabled()) {
                logDebugLines(REPORT_LOGGER, "   policy acl for "
                        + cachedSelector + " = " + acl.getDisplay());
            }
            return acl;
        }

        // The ACL was not in the cache -- find it in the database
        QuerySpec qs = cachedSelector.getQuerySpec(PolicyAcl.class);
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        String extraMessage = "";
        if (qr.size() == 0) {
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("=> createAcl - IN: " + cachedSelector);
            }

            // Create the ACL in its own transaction
            Transaction tx = new Transaction();
            try {
                tx.start();

                // It does not exist in the database either -- create it
                acl = PolicyAcl.newPolicyAcl(cachedSelector);
                acl.setEntrySet(constructAclEntrySet(cachedSelector));
                PersistenceServerHelper.manager.insert(acl);
                if (POLICY_LOGGER.isDebugEnabled()) {
                    extraMessage = "created acl: ";
                }

                // Place the new ACL in the cache; it is removed again on rollback
                aclCache.put(cachedSelector, acl);
                Transaction.addTransactionListener(new TransactionListener() {
                    @Override
                    public void notifyCommit() {
                    }

                    @Override
                    public void notifyRollback() {
                        cache.remove(cachedSelector);
                        if (POLICY_LOGGER.isDebugEnabled()) {
                            POLICY_LOGGER
                                    .debug("removed acl from cache on rollback for selector: "
                                            + cachedSelector);
                        }
                    }
                });

                tx.commit();
                tx = null;

            } catch (UniquenessException ue) {
                //
                // if there was a uniqueness exception, another user has created the acl.
                // if that is true, then we can retrieve it from the database. If it is
                // not true, we throw the uniqueness exception back to the caller.
                //
                QueryResult existingAclQr = PersistenceServerHelper.manager.query(qs);
                if (existingAclQr.size() == 1) {
                    acl = (PolicyAcl) existingAclQr.nextElement();
                    if (POLICY_LOGGER.isDebugEnabled()) {
                        extraMessage = "acl from database: ";
                    }
                    // Commit the transaction rather than roll it back
                    tx.commit();
                    tx = null;

                } else {
                    // Zero or several matching rows after a uniqueness failure are not resolved
                    // here. The exception propagates and the finally block rolls the transaction
                    // back.
                    throw ue; // Rethrow exception
                }

            } finally {
                if (tx != null) {
                    tx.rollback();
                }
            }

        } else {
            // When the selector already has a row, the first one returned is used and cached.
            acl = (PolicyAcl) qr.nextElement();
            if (acl != null) {
                if (POLICY_LOGGER.isDebugEnabled()) {
                    extraMessage = "acl from database: ";
                }
                // Place the ACL in the cache
                aclCache.put(cachedSelector, acl);
            }
        }

        if (POLICY_LOGGER.isDebugEnabled()) {
            logDebugLines(POLICY_LOGGER,
                    "<= getPolicyAcl - OUT - " + extraMessage
                            + (acl == null ? "" : acl.getDisplay()));
        } else if (REPORT_LOGGER.isDebugEnabled()) {
            logDebugLines(REPORT_LOGGER,
                    "   policy acl for " + cachedSelector + " = "
                            + (acl == null ? "" : acl.getDisplay()));
        }

        return acl;
    }

    @Override
    public AccessPolicyRule getAccessPolicyRule(AccessSelector selector)
            throws WTException {
        // A partly specified selector could match several rules, so it is rejected before
        // querying.
        if (selector.hasNullFields()) {
            // selector must have specific values in each field
            throw new AccessControlException(null, "wt.access.accessResource", accessResource.BAD_RULE_SELECTOR, null);
        }

        // retrieve the existing policy rule
        QuerySpec qs = selector.getQuerySpec(AccessPolicyRule.class);
        QueryResult qr = PersistenceHelper.manager.find(qs);
        AccessPolicyRule apr = null;
        // Only a unique match is returned; zero or several matches give null.
        if (qr.size() == 1) {
            apr = (AccessPolicyRule) qr.nextElement();
        }
        return apr;
    }

    @Override
    public Enumeration getAccessPolicyRules(AdminDomainRef dref)
            throws WTException {
        QuerySpec qs = new QuerySpec(AccessPolicyRule.class);
        // Selects rules whose owner domain id is among the ids returned for the ancestors of dref.
        SearchCondition sc = new SearchCondition(AccessPolicyRule.class,
                "selector.ownerRef.key.id",
                AdministrativeDomainServerHelper.manager.getAncestorDomainIds(dref));
        // Index 0 refers to AccessPolicyRule, the only class in the query's from clause.
        qs.appendWhere(sc, FROM_INDEX);

        // The query result is returned directly as the enumeration.
        return PersistenceHelper.manager.find(qs);
    }

    /**
     * Lists attributes to be considered for surrogate instances (shallow copy of a persistent object)
     */
    @Override
    public Hashtable getSurrogateAttributes(Class classname) throws WTException {
        // Returns null, not an empty map, for classes that are not AccessControlled, so callers
        // must check for null.
        if (!AccessControlled.class.isAssignableFrom(classname)) return null;

        Hashtable map = new Hashtable();

        // Keys name the surrogate attribute and values give the persistent attribute path it is
        // read from. Only targetClassName differs from its source path.
        map.put("targetClassName", "thePersistInfo.theObjectIdentifier.classname");
        map.put("thePersistInfo.theObjectIdentifier.id", "thePersistInfo.theObjectIdentifier.id");

        //code that evaluates which additional attributes needed
        if ( AdHocControlled.class.isAssignableFrom(classname) ) {
            map.put("entrySet", "entrySet");
            map.put("blob$entrySet", "blob$entrySet");
        }
        if (DomainAdministered.class.isAssignableFrom(classname)) {
            map.put("domainRef.key.classname", "domainRef.key.classname");
            map.put("domainRef.key.id", "domainRef.key.id");
        }
        if (Ownable.class.isAssignableFrom(classname)) {
            map.put("ownership.owner.key.classname", "ownership.owner.key.classname");
            map.put("ownership.owner.key.id", "ownership.owner.key.id");
        }
        if (LifeCycleManaged.class.isAssignableFrom(classname)) {
            map.put("state.state", "state.state");
        }
        if ( SecurityLabeled.class.isAssignableFrom(classname) ) {
            map.put("securityLabels.internalValue", "securityLabels.internalValue");
            // Trace callers that ask for surrogate attributes before the security labels are loaded.
            if ( !securityLabelsLoadComplete )
                if ( API_EXECUTION_LOGGER.isTraceEnabled() ) {
                    StackTraceElement[] callee = Thread.currentThread().getStackTrace();
                    StringBuilder msg = new StringBuilder();
                    msg.append("getSurrogateAttributes() was called for the ");
                    msg.append(classname.getName());
                    msg.append(" class before StandardAccessControlManager.performStartupProcess() completed.");
                    msg.append(" Stack trace follows:\n");
                    for (StackTraceElement tmp : callee) {
                        msg.append(tmp);
                        msg.append('\n');
                    }
                    API_EXECUTION_LOGGER.trace(msg.toString());
                }
            // The further label-related attributes are needed only while the labels are not loaded
            // or when agreements are enabled.
            if ( !securityLabelsLoadComplete || agreementsEnabled ) {
                if (WTContained.class.isAssignableFrom(classname)) {
                    map.put("containerReference.key.classname", "containerReference.key.classname");
                    map.put("containerReference.key.id", "containerReference.key.id");
                }
                if (Iterated.class.isAssignableFrom(classname)) {
                    map.put("iterationInfo.branchId", "iterationInfo.branchId");
                    map.put("masterReference.key.id", "masterReference.key.id");
                }
                if (Workable.class.isAssignableFrom(classname)) {
                    map.put("checkoutInfo.state", "checkoutInfo.state");
                }
                if (Versioned.class.isAssignableFrom(classname)) {
                    map.put("versionInfo.identifier.versionId", "versionInfo.identifier.versionId");
                    map.put("versionInfo.identifier.versionLevel", "versionInfo.identifier.versionLevel");
                }
                if ( ViewManageable.class.isAssignableFrom(classname) ) {
                    map.put("view.key.id", "view.key.id");
                }
            }
        }

        if (Typed.class.isAssignableFrom(classname)) {
            map.put("typeDefinitionReference.key.branchId", "typeDefinitionReference.key.branchId");
        }
        // Needed so getAdminLockRestrictedPermissions can read the lock type from a surrogate.
        if (AdministrativelyLockable.class.isAssignableFrom(classname)) {
            map.put("administrativeLock.type", "administrativeLock.type");
        }
        return map;
    }

    @Override
    public AdHocControlled addPermission(AdHocControlled obj, WTPrincipalReference principalRef, AccessPermission perm, AdHocAccessKey key)
        throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null ) {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( perm == null ) {
            Object[] paramObjs = { "permission" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        String ownerKey = key.toString();
        AccessPermissionSet perms = new AccessPermissionSet(perm);
        return addPermissions(obj, principalRef, perms, ownerKey);
    }


    @Override
    public AdHocControlled addPermissions( AdHocControlled obj, WTPrincipalReference principalRef,
                                            Vector perms, AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        // An empty vector is rejected just like null, so a call can never add nothing.
        if ( ( perms == null || perms.size()==0) )
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, paramObjs);
        }
        String ownerKey = key.toString();
        return addPermissions(obj, principalRef, perms, ownerKey);
    }

    @Override
   public AdHocControlled addPermissions( AdHocControlled obj, WTPrincipalReference principalRef,
                                            Vector perms, AdHocAccessKey key,long ownerId ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( ownerId == 0 )
        {
            Object[] paramObjs = { "owner_id" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, paramObjs);
        }
        if ( ( perms == null || perms.size()==0) )
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, paramObjs);
        }

        // The qualified owner key is the key text, a dot, then the owner id; key "K" with ownerId
        // 42 gives "K.42". An ownerId of 0 is rejected above, so the qualified form never ends in
        // ".0".
        String ownerKey = key.toString() + "."+ Long.toString(ownerId);
        return addPermissions(obj, principalRef, perms, ownerKey);
    }

    @Override
    public AdHocControlled copyPermissions( AdHocControlled parentObj, AdHocControlled childObj,
                                            AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        String ownerKey = key.toString();
        return copyPermissions(parentObj, childObj, ownerKey );
    }

    @Override
    public AdHocControlled copyPermissions( AdHocControlled parentObj, AdHocControlled childObj, AdHocAccessKey key, long ownerId ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( ownerId == 0 )
        {
            Object[] paramObjs = { "owner_id" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, paramObjs);
        }
        String ownerKey = key.toString() + "."+ Long.toString(ownerId);
        return copyPermissions(parentObj, childObj, ownerKey);
    }

    @Override
    public AccessPermissionSet getAdminLockRestrictedPermissions(WTPrincipal principal, AdministrativelyLockable obj, boolean checkIncDirectAcls) throws WTException {
        if( principal == null )
        {
            Object[] paramObjs = { "principal" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }

        if( obj == null )
        {
            Object[] paramObjs = { "object" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }

        // A principal with administrative permission is not restricted by the lock
        if( obj instanceof AccessControlled ) {
            // With checkIncDirectAcls set, only the policy ACL entries for this principal are
            // consulted, not the net permission mask. A missing policy ACL or entry set gives no
            // exemption.
            if( checkIncDirectAcls )  {
                long[] principalMasks;
                PolicyAcl pacl = getPolicyAcl((AccessControlled) obj);
                AclEntrySet readACL = pacl == null ? null : pacl.getEntrySet();
                if( readACL != null )
                {
                    principalMasks = readACL.getPermissionMasks( WTPrincipalReference.newWTPrincipalReference(principal), true );
                    // Bits set in principalMasks[0] count only if neither principalMasks[1] nor
                    // principalMasks[2] clears them. The principal is exempt only when the
                    // ADMINISTRATIVE bit survives. For example, with [0]=0b1100, [1]=0b0100 and
                    // [2]=0, the surviving bits are 0b1000.
                    if( ( principalMasks[0] & ~( principalMasks[1] | principalMasks[2] ) & ADMINISTRATIVE_MASK ) == ADMINISTRATIVE_MASK ) {
                        return new AccessPermissionSet();
                    }
                }
            }
            else {
                if( ( getNetPermissionMask( principal, (AccessControlled) obj, true, false, false) & ADMINISTRATIVE_MASK ) == ADMINISTRATIVE_MASK ) {
                    return new AccessPermissionSet();
                }
            }
        }

        // A lock type with no entry in the cache imposes no restriction, so an empty set is
        // returned.
        Long allowed = ADMIN_LOCK_MASKS.get(AdministrativeLockHelper.getAdministrativeLock(obj));
        if (allowed == null) {
            return new AccessPermissionSet();
        }
        // The restricted set is the complement of the allowed mask. For example, if the allowed
        // mask has only bits 0 and 2 set (0b0101), every other bit, including 0b1010, becomes
        // restricted.
        AccessPermissionSet restricted = new AccessPermissionSet(~allowed.longValue());
        // An allowed mask of -1 has every bit set, so its complement is 0 and nothing is
        // restricted.
        boolean everythingAllowed = (allowed.longValue() == -1);
        if( ! everythingAllowed ) {
            // Any restriction at all also marks ALL as restricted, because the principal no longer
            // holds every permission.
            restricted.add( AccessPermission.ALL );
        }
        return restricted;
    }

    @Override
    public AccessPermissionSet getPermissions( WTPrincipal principal, boolean useDomain, AccessControlled obj) throws WTException
    {
        // The caller's useDomain choice is kept and the final flag is false.
        return getPermissions(principal, useDomain, obj, false);
    }

    @Override
    public AccessPermissionSet getPermissions( WTPrincipal principal, AccessControlled obj) throws WTException
    {
        // This differs from the three-argument overload above only in the final flag, which is
        // true here and false there, and it always passes useDomain as false.
        return getPermissions(principal,false, obj, true);
    }

    /**
     * a mapping from objects to their permissions
     **/
    @Override
    public WTKeyedHashMap getPermissions( WTPrincipal principal, WTCollection objects ) throws WTException
    {
        return _getPermissions ( principal, objects, true );
    }

    @Override
    public EnumeratorVector getPermissions( AdHocControlled obj, WTPrincipalReference principalRef, AdHocAccessKey key ) throws WTException
    {
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        String ownerKey = key.toString();
        return getPermissions(obj, principalRef, ownerKey);
    }

     @Override
     public EnumeratorVector getPermissions( AdHocControlled obj, WTPrincipalReference principalRef, AdHocAccessKey key, long ownerId ) throws WTException
     {
         if ( key == null )
         {
             Object[] paramObjs = { "owner_key" };
             throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
         }
         if ( ownerId == 0 )
         {
             Object[] paramObjs = { "owner_id" };
             throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, paramObjs);
         }
         String ownerKey = key.toString() + "."+ Long.toString(ownerId);
         return getPermissions( obj, principalRef, ownerKey );
     }

    @Override
    public AdHocControlled removePermission( AdHocControlled obj, WTPrincipalReference principalRef, AccessPermission perm, AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( perm == null )
        {
            Object[] paramObjs = { "permission" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        String ownerkey = key.toString();
        // The single permission is wrapped in a one-element vector so both forms share the
        // vector-based removal.
        Vector perms = new Vector(1);
        perms.add(perm);
        return removePermissions(obj, principalRef, perms, ownerkey);
    }


    @Override
    public AdHocControlled removePermission( AdHocControlled obj, WTPrincipalReference principalRef, AccessPermission perm, AdHocAccessKey key, long ownerId ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( perm == null )
        {
            Object[] paramObjs = { "permission" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( ownerId == 0 )
        {
            Object[] paramObjs = { "owner_id" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, paramObjs);
        }

        String ownerKey = key.toString() + "."+ Long.toString(ownerId);
        Vector perms = new Vector(1);
        perms.add(perm);
        return removePermissions(obj, principalRef, perms, ownerKey);
    }


    @Override
    public AdHocControlled removePermissions( AdHocControlled obj, WTPrincipalReference principalRef, Vector perms, AdHocAccessKey key) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( (perms == null || perms.size()==0) )
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, paramObjs);
        }
        String ownerKey = key.toString();

        return removePermissions(obj, principalRef, perms, ownerKey);
    }


    @Override
    public AdHocControlled removePermissions( AdHocControlled obj, WTPrincipalReference principalRef, Vector perms, AdHocAccessKey key, long ownerId) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( ownerId == 0 )
        {
            Object[] paramObjs = { "owner_id" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, paramObjs);
        }
        if ( (perms == null || perms.size()==0) )
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, paramObjs);
        }
        String ownerKey = key.toString() + "."+ Long.toString(ownerId);
        return removePermissions(obj, principalRef, perms, ownerKey);
    }


    @Override
    public AdHocControlled removePermissions( AdHocControlled obj, AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        String ownerKey = key.toString();
        return removePermissions(obj, ownerKey);
    }

    @Override
    public AdHocControlled removePermissions( AdHocControlled obj, AdHocAccessKey key, long ownerId ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        String ownerKey;
        boolean useFQPermission=false;
        // Unlike the other ownerId overloads, 0 is accepted here. It removes by the bare key and
        // sets useFQPermission instead of failing.
        if ( ownerId != 0 ) {
            ownerKey = key.toString() + "."+ Long.toString(ownerId);
        }
        else
        {
            ownerKey = key.toString();
            useFQPermission=true;
        }
        return removePermissions(obj, ownerKey, useFQPermission);
    }

    @Override
    public AdHocControlled setPermission(AdHocControlled obj, WTPrincipalReference principalRef, AccessPermission perm,
            AdHocAccessKey key) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (key == null) {
            Object[] paramObjs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if (perm == null) {
            Object[] paramObjs = {"permission"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        // A set is done as a change that removes every permission (ALL_PERMISSION_SET) and then
        // grants only perm. Any earlier grants under this key are replaced, not merged. Passing
        // ownerId 0 selects the unqualified key.
        _changePermissions(obj, principalRef, ALL_PERMISSION_SET, new AccessPermissionSet(perm), key, 0);
        return obj;
    }

     @Override
     public AdHocControlled setPermission(AdHocControlled obj,
                                            WTPrincipalReference principalRef, AccessPermission perm,
                                            AdHocAccessKey key, long ownerId) throws WTException {
         if (API_CALLER_LOGGER.isTraceEnabled())
             logCaller();
         if (key == null) {
            Object[] paramObjs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if (ownerId == 0) {
            Object[] paramObjs = {"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, paramObjs);
        }
        if (perm == null) {
            Object[] paramObjs = {"permission"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        _changePermissions(obj, principalRef, ALL_PERMISSION_SET, new AccessPermissionSet(perm), key, ownerId);
        return obj;
    }

    @Override
    public AdHocControlled setPermissions( AdHocControlled obj, WTPrincipalReference principalRef,
                                            Vector perms, AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        if ( perms==null || perms.size()==0)
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, paramObjs);
        }
        AccessPermissionSet newperms = new AccessPermissionSet();
        // Every element must be an AccessPermission; any other element fails the cast during
        // iteration. Duplicate permissions collapse in the set.
        for (AccessPermission perm : (Vector<AccessPermission>) perms) {
            newperms.add(perm);
        }

        // Replaces all permissions under the bare key with the given ones, as in the
        // single-permission setPermission.
        _changePermissions( obj, principalRef, ALL_PERMISSION_SET, newperms, key, 0);
        return obj;
    }

     @Override
     public AdHocControlled setPermissions( AdHocControlled obj, WTPrincipalReference principalRef,
                                            Vector perms, AdHocAccessKey key, long ownerId ) throws WTException
     {
         if (API_CALLER_LOGGER.isTraceEnabled())
             logCaller();
         if ( key == null )
         {
             Object[] paramObjs = { "owner_key" };
             throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
         }
         if ( ownerId == 0 )
         {
             Object[] paramObjs = { "owner_id" };
             throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, paramObjs);
         }
         if ( perms==null || perms.size()==0)
         {
             Object[] paramObjs = { "permissions" };
             throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, paramObjs);
         }

         AccessPermissionSet newperms = new AccessPermissionSet();
         for (AccessPermission perm : (Vector<AccessPermission>) perms)
             newperms.add(perm);

         _changePermissions(obj, principalRef, ALL_PERMISSION_SET, newperms, key, ownerId );
         return obj;
    }

    @Override
    public String showPermissions( AdHocControlled obj ) throws WTException {
        if( obj == null )
        {
            Object[] paramObjs = { "obj" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, paramObjs);
        }
        StringBuffer buffer = new StringBuffer();
        // Entries are read from the database through AclEntryLink, not from the object's in-memory
        // entry set, so unsaved changes do not appear.
        Enumeration enumerator = PersistenceServerHelper.manager.expand(obj, "entry", AclEntryLink.class, true);

        QueryResult qr = (QueryResult)enumerator;
        while( qr.hasMoreElements() ) {
            WTAclEntry ae = (WTAclEntry)qr.nextElement();
            buffer.append( "        "+ae );

            // The separator goes only between entries, so there is no trailing newline, and an
            // object without entries yields "".
            if( qr.hasMoreElements())
                buffer.append( "\n" );
        }

        return buffer.toString();
    }

    @Override
    public Enumeration getEntries( AccessControlList accessList ) throws WTException
    {
        // Persistent lists are expanded from the database. A non-persistent AdHocControlled
        // returns its pending in-memory entries after validation.
        if( PersistenceHelper.isPersistent(accessList) ) {
            return PersistenceServerHelper.manager.expand(accessList, "entry", AclEntryLink.class, true);
        }
        else if( accessList instanceof AdHocControlled ) {
            AclEntrySet entries = ((AdHocControlled)accessList).getEntrySet();
            if( entries != null && ! entries.isEmpty() ) {
                entries.validate();
                return entries.getPendingEntries();
            }
        }
        // Anything else, or an empty entry set, returns an empty enumeration, never null.
        return new EnumeratorVector();
    }

    public void emitAccessEvent(String eventType,
                                Object target,
                                AccessPermission permission,
                                WTMessage message)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        // With NOT_AUTHORIZED auditing off, this returns before any logging or dispatch, so the
        // trace and debug output below never appear for a non-audited denial.
        if (eventType.equals("NOT_AUTHORIZED")) {
            if (!(AccessControlServerHelper.isNotAuthorizedAuditEnabled())) {
                return;
            }
            if (API_PARAMETERS_LOGGER.isTraceEnabled())
                API_PARAMETERS_LOGGER.trace("emitAccessEvent: event type " + eventType);
            if (AUTHORIZATION_LOGGER.isDebugEnabled()
                    && "NOT_AUTHORIZED".equals(eventType)
                    && AccessControlServerHelper.isNotAuthorizedAuditEnabled()) {
                AUTHORIZATION_LOGGER.debug("dispatching AccessControlEvent.NOT_AUTHORIZED, target = " + target + ", permission = " + permission + ", message = " + message);
                // Debug level writes the current stack to standard error so the code path that
                // caused the denial can be found.
                Thread.dumpStack();
            }
            if (AUTHORIZATION_LOGGER.isTraceEnabled()) {
                addNotAuthorizedCommitListener();
            }
            // A collection target produces one event per persistable member. The message is
            // localized once and the session principal is read once for all of them.
            if (target instanceof WTCollection) {
                String localizedMessage = message.getLocalizedMessage();
                WTPrincipal userPrincipal = SessionHelper.manager.getPrincipal();
                WTCollection collection = (WTCollection) target;
                Iterator iterator = collection.persistableIterator();
                AccessControlEvent event;
                while (iterator.hasNext()) {
                    target = iterator.next();
                    event = new AccessControlEvent(eventType, target);
                    event.setPermission(permission);
                    event.setUser(userPrincipal);
                    event.setMessage(localizedMessage);
                    this.getManagerService().dispatchVetoableEvent(event, event.getEventKey());
                }
            } else {
                AccessControlEvent event;
                event = new AccessControlEvent(eventType, target);
                event.setPermission(permission);
                event.setUser(SessionHelper.manager.getPrincipal());
                event.setMessage(message.getLocalizedMessage());
                this.getManagerService().dispatchVetoableEvent(event, event.getEventKey());
            }
        } else if (eventType.equals("MODIFY_SECURITY_LABELS")) {
            if (API_PARAMETERS_LOGGER.isTraceEnabled())
                API_PARAMETERS_LOGGER.trace("emitAccessEvent: event type " + eventType);
            dispatchAccessEvent(eventType, target);
        } else {
            // Only NOT_AUTHORIZED and MODIFY_SECURITY_LABELS are accepted. Any other event type,
            // including one with different case, is rejected as an invalid parameter.
            Object args[] = {"event_type", eventType};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }
    }


    /**
     * Get the Defined Labels and Values for a given group.
     *
     * @param groupName the group name.
     * @return Map of Labels to Values.
     * @throws WTException
     */
    public Map<String, String> getDefinedSecurityLabels(String groupName) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        return SecurityLabels.getSecurityLabelsMap(groupName, false);
    }


    /**
     * Get the SecurityLabel value for a Label.
     */
    public String getSecurityLabel(SecurityLabeled target, String label) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (target == null) {
            Object args[] = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        // An unknown label name fails here, before the target is verified or its cookie read.
        if (!(SecurityLabels.definedLabelsToValues.containsKey(label))) {
            Object args[] = {"label_name", label};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }
        // Verification has to run before the cookie is read, so that the security labels cookie of
        // a persistable is loaded. A non-persistable target is read as is.
        if (target instanceof Persistable)  // load the security labels cookie if needed
            VerificationHelper.verify((Persistable) target);
        return getSecurityLabelsCookie(target).getLabelValue(label);
    }


    /**
     * Get the Security Label value for a given group name.
     *
     * @param groupName   the group name we want to label.
     * @param labelsCheck the label name.
     * @return The value of the given Label for the given group.
     * @throws WTException
     */
    public String getSecurityLabel(String groupName, String labelsCheck) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (!(SecurityLabels.definedLabelsToValues.containsKey(labelsCheck))) {
            Object args[] = {"label_name", labelsCheck};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }
        Map sl = SecurityLabels.getSecurityLabelsMap(groupName, true);
        return (String) sl.get(labelsCheck);
    }

    /**
     * Get a SecurityLabelsMap for a single Object.
     *
     * @throws WTException
     */
    public Map<String, String> getSecurityLabels(SecurityLabeled target) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (target == null) {
            Object args[] = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        if (target instanceof Persistable)  // load the security labels cookie if needed
            VerificationHelper.verify((Persistable) target);
        return getSecurityLabelsCookie(target).getSecurityLabelsMap();
    }

    /**
     * Get a SecurityLabelsMap for a Collection of Objects.
     *
     * @param targets Collection of SecurityLabeled objects.
     * @return WTKeyedMap of the objects and their matching SecurityLabelsMap.
     * @throws WTException
     */
    public WTKeyedMap getSecurityLabels(WTCollection targets) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        // A null or empty collection is rejected with its own resource message, not silently
        // answered with an empty map.
        if (targets == null || targets.isEmpty()) {
            Object[] args = {"objects"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }
        // Every member has to be SecurityLabeled before the cast in the loop below. The whole
        // collection is then verified in one call, so all cookies are loaded before the per-object
        // reads.
        CollectionsHelper.validate(targets, SecurityLabeled.class);
        VerificationHelper.verify(targets);    // load the security labels cookies if needed
        WTKeyedMap result = new WTKeyedHashMap(targets.size());
        Iterator it = targets.persistableIterator();
        while (it.hasNext()) {
            SecurityLabeled key = (SecurityLabeled) it.next();
            result.put(key, getSecurityLabelsCookie(key).getSecurityLabelsMap());
        }
        return result;
    }

    /**
     * Get a SecurityLabels by Group Name.
     *
     * @param groupName the group name for which to retrieve labels
     * @return the LabelsName and LabelValues for the group.
     * @throws WTException
     */
    public Map<String, String> getSecurityLabels(String groupName) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        return SecurityLabels.newSecurityLabels(groupName, true).getSecurityLabelsMap();
    }

    /**
     * Get the internal String representation of this object's SecurityLabels.
     *
     * @param target the SecurityLabeled object.
     * @return the labels in their internal string form.
     * @throws WTException
     */
    public String getSecurityLabelsStringRepresentation(SecurityLabeled target) throws WTException {
        // No null check and no caller logging here, unlike the other label getters.
        return getSecurityLabelsCookie(target).getInternalValue();
    }

    /**
     * Get whether or not the Security Labels Glpyh/Icon for the object
     *
     * @param target the SecurityLabeled object.
     * @return true if the Sec Labels glyph should be displayed for the object.
     * @throws WTException
     */
    public boolean showSecurityLabelsGlyph(SecurityLabeled target) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (target == null) {
            Object args[] = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        // True only when security labels are enabled and the object's internal labels string is
        // not null.
        return securityLabelsEnabled && getSecurityLabelsCookie(target).getInternalValue() != null;
    }

    /**
     * Retrieve a list of download acknowledgment requirements for the session
     * principal and the given object.
     *
     * @param securityLabeled the object to check for
     * @return generated ArrayList
     * @throws WTException
     */
    public ArrayList<SecurityLabeledDownloadAcknowledgment> getSecurityLabeledDownloadAcknowledgments(SecurityLabeled securityLabeled) throws WTException {
        return getSecurityLabeledDownloadAcknowledgments(securityLabeled, getCurrentPrincipal());
    }

    public ArrayList<SecurityLabeledDownloadAcknowledgment> getSecurityLabeledDownloadAcknowledgments(SecurityLabeled securityLabeled, WTPrincipal user) throws WTException {
        if (securityLabeled == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        // Read access for the given principal is checked before any label information is gathered
        // for it.
        checkAccess(user, securityLabeled, AccessPermission.READ);
        ArrayList<SecurityLabeledDownloadAcknowledgment> result = new ArrayList<>();
        // The result is an empty list when security labels are off or this object's type needs no
        // download acknowledgment.
        if (securityLabelsEnabled && slConfig.isDownloadAckRequiredForType(securityLabeled)) {
            Map<String, String> myLabels = getSecurityLabels(securityLabeled);
            for (Map.Entry<String, String> obj : myLabels.entrySet()) {
                String labelName = obj.getKey();
                String labelValue = obj.getValue();
                // Labels with no value are skipped, and so are values the configuration does not
                // know.
                if (labelValue != null) {
                    SecurityLabelValue slv = slConfig.getSecurityLabelValue(labelName, labelValue);
                    if (slv != null) {
                        SecurityLabelValue.DownloadAckUsers downloadAckUsers = slv.getDownloadAckUsers();
                        // ALL_AUTHORIZED always needs an acknowledgment. AGREEMENT_AUTHORIZED
                        // needs one only when the user is restricted by this label value. Any
                        // other setting adds nothing.
                        switch (downloadAckUsers) {
                            case ALL_AUTHORIZED:
                                result.add(new SecurityLabeledDownloadAcknowledgment(labelName, labelValue, slv.getDownloadAckMessage()));
                                break;
                            case AGREEMENT_AUTHORIZED:
                                if (isRestrictedBySecurityLabelValue(user, labelName, labelValue)) {
                                    result.add(new SecurityLabeledDownloadAcknowledgment(labelName, labelValue, slv.getDownloadAckMessage()));
                                }
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }

    //
    //  AccessControlManager methods to retrieve administrative information
    //

    /**
     * Get the AccessDetails describing how permissions on the object are
     * granted or denied to the given principal by policy and ad hoc ACL entries.
     * Permission masks are limited to the permissions applicable to the object.
     *
     * @param directOnly if <code>true</code>, then only all-except policy entries
     *                   naming the principal itself are considered and ad hoc
     *                   entries are skipped; otherwise, entries for the owner,
     *                   all, the principal and its groups are included.
     * @return non-null collection of instances of {@link wt.access.AccessDetails}.
     */
    public Collection<AccessDetails> getAccessDetails(WTPrincipal user,
                                             boolean directOnly,
                                             AccessControlled target)
            throws WTException {
        // Both the principal and the target are required. Null fails with an invalid parameter
        // before any lookup.
        if (user == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        Collection accessDetailsVec = new ArrayList();
        /* groups in which user is direct member */
        Collection groups = OrganizationServicesHelper.manager.parentGroupMap(user).values();
        // Entries are compared with a reference to the user rather than the user itself, so the
        // reference is built once for the loop.
        WTPrincipalReference userPrincipalRef = WTPrincipalReference.newWTPrincipalReference(user);
        // Groups and the session administrator are never caught by an all-except entry. For them
        // this flag is false, so the all-except branch of the match below cannot be true.
        boolean userIsNonAdmin = (user instanceof WTUser)
                && !(user.equals(SessionHelper.manager.getAdministrator()));
        PolicyAcl policyAcl = getPolicyAcl(target);
        AclEntrySet aclEntrySet = (policyAcl == null) ? null : policyAcl.getEntrySet();
        if (aclEntrySet != null) {
            Enumeration entries = aclEntrySet.getEntries();
            HashMap directDetailsMap = new HashMap();
            HashMap allExceptDetailsMap = new HashMap();
            while (entries.hasMoreElements()) {
                WTAclEntry entry = (WTAclEntry) entries.nextElement();
                WTPrincipalReference principalRef = entry.getPrincipalReference();
                boolean isAllExcept = entry.isAllExceptPrincipal();
                // Reading the nested conditional for the normal case: the OWNER entry matches only
                // when the target is Ownable and owned by the user. ALL always matches. An
                // ordinary entry matches when it names the user or one of the user's direct
                // groups. An all-except entry matches only a non-administrator WTUser who is
                // neither named nor in a named direct group. In directOnly mode only all-except
                // entries that name the user itself match, so they show what that user is excluded
                // from.
                boolean matches
                        = (!directOnly)
                        ? principalRef.equals(WTPrincipalReference.OWNER)
                        ? (target instanceof Ownable)
                        && OwnershipHelper.isOwnedBy((Ownable) target, user)
                        : principalRef.equals(WTPrincipalReference.ALL)
                        || ((!isAllExcept)
                        ? principalRef.equals(userPrincipalRef)
                        || groups.contains(principalRef)
                        : userIsNonAdmin
                        && !principalRef.equals(userPrincipalRef)
                        && !groups.contains(principalRef))
                        : isAllExcept
                        && (principalRef.equals(userPrincipalRef) /* special case */);
                if (matches) {
                    long permissionMask = entry.getPermissionMask();
                    // Only a positive mask is cut down to the permissions that apply to the
                    // target. A zero mask, or one with the sign bit set, is kept as read.
                    if (permissionMask > 0) {
                        permissionMask &= getApplicablePermissionsMask(target);
                    }
                    // Direct and all-except entries go into separate maps, so a grant to a
                    // principal and an all-except entry for that same principal stay as two
                    // AccessDetails. Further entries of the same kind for a principal are merged
                    // into its one AccessDetails by permission type.
                    HashMap detailsMap = (isAllExcept) ? allExceptDetailsMap : directDetailsMap;
                    AccessDetails details = (AccessDetails) detailsMap.get(principalRef);
                    if (details == null) {
                        detailsMap.put(principalRef,
                                new AccessDetails(principalRef,
                                        isAllExcept,
                                        entry.getAccessPermissionType(),
                                        permissionMask));
                    } else {
                        details.setPermissionSet(entry.getAccessPermissionType(),
                                permissionMask);
                    }
                }
            }
            // Direct details come before all-except details in the result. The order within each
            // group follows HashMap iteration, so it is not the order of the policy entries.
            accessDetailsVec.addAll(directDetailsMap.values());
            accessDetailsVec.addAll(allExceptDetailsMap.values());
        }
        //
        //  Check if AdHoc acl entries are supported for the target, check for
        //  adHoc ACL entries, and add to result set.
        //
        if ((!directOnly) && (target instanceof AdHocControlled)) {
            AdHocControlled adHocControlledTarget = (AdHocControlled) target;
            if (AccessControlHelper.hasPermissions(adHocControlledTarget)) {
                Enumeration entries = getEntries(adHocControlledTarget);
                while (entries.hasMoreElements()) {
                    WTAclEntry entry = (WTAclEntry) entries.nextElement();
                    WTPrincipalReference principalRef = entry.getPrincipalReference();
                    if (principalRef.equals(userPrincipalRef)
                            || groups.contains(principalRef)) {
                        long permissionMask = entry.getPermissionMask();
                        if (permissionMask > 0) {
                            permissionMask &= getApplicablePermissionsMask(target);
                        }
                        accessDetailsVec.add(new AccessDetails(principalRef,
                                entry.getOwnerKey(),
                                entry.getOwnerId(),
                                permissionMask));
                    }
                }
            }
        }  // adHoc check
        return accessDetailsVec;

    }


    /**
     * Get a text representation of the access information for a user and an object.
     *
     * @param user   the principal for which to get access info.
     * @param target the object for which to get access info.
     * @return the results of the user or group access query.
     * @throws WTException
     */
    public ArrayList<String> logAccessDetails(WTPrincipal user, AccessControlled target)
            throws WTException {
        if (user == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        // Returns readable lines: granted permissions first, then policy ACL lines, then ad hoc
        // rule lines.
        ArrayList<String> log = new ArrayList<String>();
        log.add("Access Information:");
        final AccessPermissionSet permissions = getPermissions(user, target);
        log.add("Permissions Granted: " + permissions.getDisplay());
        final Collection<AccessDetails> ads = getAccessDetails(user, false, target);
        final ArrayList<String> adHocDetails = new ArrayList<String>();
        final ArrayList<String> accessDetails = new ArrayList<String>();
        // The log text is built with Locale.US no matter what the session locale is, so the output
        // reads the same for every user.
        final String allExcept = new WTMessage("wt.access.accessResource",
                accessResource.ALL_EXCEPT_PRINCIPAL, (Object[]) null).getLocalizedMessage(Locale.US);
        final String incl = new WTMessage("wt.access.accessResource",
                accessResource.PRINCIPAL, (Object[]) null).getLocalizedMessage(Locale.US);
        for (AccessDetails accessDetail : ads) {
            WTPrincipalReference ref = accessDetail.getPrincipalReference();
            StringBuilder text = new StringBuilder();
            if (accessDetail.isAllExceptPrincipal()) {
                text.append(allExcept);
            } else
                text.append(incl);
            text.append(": ");
            String name = AccessControlHelper.getPrincipalDisplayName(ref, true, Locale.US);
            text.append(name);
            text.append(" (");
            text.append(ref);
            text.append(")");
            String princName = text.toString();
            StringBuilder grantText = null;
            StringBuilder denyText = null;
            StringBuilder absoluteDenyText = null;
            AccessPermissionSet grantSet = accessDetail.getGrantPermissionSet();
            if (!grantSet.isEmpty()) {
                // Each line is prefixed by its kind: "+" for grant, "-" for deny, "!" for absolute
                // deny.
                grantText = new StringBuilder("+");
                grantText.append(" ");
                grantText.append(princName);
                grantText.append(": ");
                grantText.append(grantSet.getDisplay());
            }
            AccessPermissionSet denySet = accessDetail.getDenyPermissionSet();
            if (!denySet.isEmpty()) {
                denyText = new StringBuilder("-");
                denyText.append(" ");
                denyText.append(princName);
                denyText.append(": ");
                denyText.append(denySet.getDisplay());
            }
            AccessPermissionSet absoluteDenySet = accessDetail.getAbsoluteDenyPermissionSet();
            if (!absoluteDenySet.isEmpty()) {
                absoluteDenyText = new StringBuilder("!");
                absoluteDenyText.append(" ");
                absoluteDenyText.append(princName);
                absoluteDenyText.append(": ");
                absoluteDenyText.append(absoluteDenySet.getDisplay());
            }
            // For ad hoc rules only granted permissions are listed. Any deny sets on an ad hoc
            // AccessDetails are not shown.
            if (accessDetail.isAdHocRule()) {
                StringBuilder adHocText = new StringBuilder();
                adHocText.append(accessDetail.getOwnerKey().getDisplay());
                long ownerId = accessDetail.getOwnerId();
                // An owner id of 0 means there is no owner id, so only the owner key is printed.
                if (ownerId != 0) {
                    adHocText.append(" (");
                    adHocText.append(ownerId);
                    adHocText.append(")");
                }
                adHocText.append(" ");
                if (grantText != null) {
                    adHocDetails.add(adHocText.toString() + grantText.toString());
                }
            } else {
                if (grantText != null) {
                    accessDetails.add(grantText.toString());
                }
                if (denyText != null) {
                    accessDetails.add(denyText.toString());
                }
                if (absoluteDenyText != null) {
                    accessDetails.add(absoluteDenyText.toString());
                }
            }
        }
        // A section header is added only when that section has at least one line.
        if (!accessDetails.isEmpty()) {
            log.add("Policy Access Control Lists:");
            log.addAll(accessDetails);
        }
        if (!adHocDetails.isEmpty()) {
            log.add("Ad Hoc Access Control Rules:");
            log.addAll(adHocDetails);
        }
        return log;
    }

    //
    // AdHocControlled accessor methods
    //

    /**
     * Get the ad hoc ACL entries of an object for a given owner key.
     *
     * @param target   the target AdHocControlled object from which to
     *                 return the ad hoc ACLs.
     * @param ownerKey the owner key for which to query
     * @return reuturn the AdHocACLs
     */
    public WTCollection getAdHocEntries(AdHocControlled target, AdHocAccessKey ownerKey)
            throws WTException {
        // Without an owner id, the ad hoc query uses the plain key text.
        if (ownerKey == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        return getAdHocEntries(target, ownerKey.toString());
    }

    /**
     * Get the ad hoc ACL entries of an object for a given owner key and owner id.
     *
     * @param target   the target AdHocControlled object from which to
     *                 return the ad hoc ACLs.
     * @param ownerKey the owner key for which to query
     * @param ownerId  the owner id ("owned by") for which to query
     * @return reuturn the AdHocACLs
     */
    public WTCollection getAdHocEntries(AdHocControlled target, AdHocAccessKey ownerKey, long ownerId)
            throws WTException {
        if (ownerKey == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        // An owner id of 0 is rejected because the composite key needs a real id. The string
        // passed on is the key text, a dot, and the id. For example, key text "K" with id 42
        // becomes "K.42".
        if (ownerId == 0) {
            Object[] errArgs = {"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                    accessResource.NONZERO_PARAMETER, errArgs);
        }
        StringBuilder ownerSsBuilder = new StringBuilder();
        ownerSsBuilder.append(ownerKey.toString());
        ownerSsBuilder.append(".");
        ownerSsBuilder.append(Long.toString(ownerId));
        return getAdHocEntries(target, ownerSsBuilder.toString());
    }


    //
    // Methods and classes used to provide access table data
    //

    /**
     * Get the access table rows for the given principal references and ad hoc
     * access key, fit to be displayed by the ad hoc access table.
     *
     * @param target the target object.
     * @param refs   a collection of WTPrincipalRefences to be displayed in the access table.
     * @return a table of refs and names and permission details for an access table.
     */
    public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowData(final WTPrincipal currentUser,
                                                                                         final AccessControlled target,
                                                                                         final WTCollection refs,
                                                                                         final AdHocAccessKey key) throws WTException {
        // All four arguments are required, and the principal references may not be null. An empty
        // collection still passes this check.
        if (currentUser == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (refs == null) {
            Object[] errArgs = {"principal_refs"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (key == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        final String adHocServerString = key.toString();
        // Only WNC_SHARING row data is marked cacheable. No group collection is passed, and the
        // final flag is always false from this entry point.
        final boolean cacheable = key.equals(AdHocAccessKey.WNC_SHARING);
        final WTCollection groups = null;
        return getAccessTableRowData(currentUser, target, refs, groups, adHocServerString, cacheable, false);
    }

    /**
     * Get the access table rows for the given principal references, ad hoc
     * access key and owner id, fit to be displayed by the ad hoc access table.
     *
     * @param target  the target object.
     * @param refs    a collection of WTPrincipalRefences to be displayed in the access table.
     * @param ownerId the owner id for which to query
     * @return a table of refs and names and permission details for an access table.
     */
    public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowData(final WTPrincipal currentUser,
                                                                                         final AccessControlled target,
                                                                                         final WTCollection refs,
                                                                                         final AdHocAccessKey key,
                                                                                         final long ownerId) throws WTException {
        if (currentUser == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (refs == null) {
            Object[] errArgs = {"principal_refs"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (key == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (ownerId == 0) {
            Object[] errArgs = {"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                    accessResource.NONZERO_PARAMETER, errArgs);
        }
        // Same composite "key.ownerId" string as in getAdHocEntries, so rows match the entries
        // stored under that owner id.
        final String adHocServerString = key.toString() + "." + Long.toString(ownerId);
        final boolean cacheable = key.equals(AdHocAccessKey.WNC_SHARING);
        final WTCollection groups = null;
        return getAccessTableRowData(currentUser, target, refs, groups, adHocServerString, cacheable, false);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowDataForRules(final WTPrincipal currentUser,
                                                                                                 final AccessControlled target,
                                                                                                 final AdHocAccessKey key) throws WTException {
        if (currentUser == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (key == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        final String adHocServerString = key.toString();
        // Only WNC_SHARING results are marked cacheable.
        final boolean cacheable = key.equals(AdHocAccessKey.WNC_SHARING);
        return getAccessTableRowDataForRules(currentUser, target, adHocServerString, cacheable);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowDataForRules(final WTPrincipal currentUser,
                                                                                                 final AccessControlled target,
                                                                                                 final AdHocAccessKey key,
                                                                                                 final long ownerId) throws WTException {
        if (currentUser == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (key == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, errArgs);
        }
        if (ownerId == 0) {
            Object[] errArgs = {"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                    accessResource.NONZERO_PARAMETER, errArgs);
        }
        // The ownerId form of the rules query uses the same "key.ownerId" string, and it rejects
        // an owner id of 0 in the same way.
        final String adHocServerString = key.toString() + "." + Long.toString(ownerId);
        final boolean cacheable = key.equals(AdHocAccessKey.WNC_SHARING);
        return getAccessTableRowDataForRules(currentUser, target, adHocServerString, cacheable);
    }

    /**
     * Gets the access control rules of the given admin domain from the DB. Rules of deleted
     * principals are deleted instead of being returned.
     *
     * @param adminDomain the admin domain for which the rules are to be returned
     * @param recursive if <code>true</code> the rules of the ancestor domains of the specified
     *        admin domain are returned too
     */
    @Override
    public Collection<AccessControlRule> getAccessControlRules(AdminDomainRef adminDomain,
            boolean recursive) throws WTException {
        Collection rules = new ArrayList();
        // Maps each selector to a map of principal reference to its six permission sets. Rules
        // with an equal selector are merged into one entry.
        HashMap<AccessSelector, HashMap> map = new HashMap<>();

        SearchCondition sc = null;
        // The recursive case matches the key ids of the domain and all its ancestors. The other
        // case matches the single domain key.
        if (recursive) {
            sc = new SearchCondition(AccessPolicyRule.class, "selector.ownerRef.key.id",
                    AdministrativeDomainServerHelper.manager.getAncestorDomainIds(adminDomain));
        } else {
            sc = new SearchCondition(AccessPolicyRule.class, "selector.ownerRef.key", "=",
                    adminDomain.getKey());
        }

        QuerySpec qs = new QuerySpec(AccessPolicyRule.class);
        qs.appendWhere(sc, FROM_INDEX);
        QueryResult results = PersistenceHelper.manager.find((StatementSpec) qs);

        while (results.hasMoreElements()) {
            AccessPolicyRule rule = (AccessPolicyRule) results.nextElement();
            AccessSelector key = rule.getSelector();

            //skip rules whose persisted type does not resolve to a type identifier
            if (TypeIdentifierUtility.getTypeIdentifierFromPersistedType(key.getTypeId(), false) == null) {
            	continue;
            }

            HashMap entryMap = map.get(key);
            if (entryMap == null) {
                entryMap = new HashMap();
                map.put(key, entryMap);
            }
            Enumeration entries = getEntries(rule);
            AccessPermissionSet typePermissions =
                    getPermissionsForType(key.getTypeId());

            while (entries.hasMoreElements()) {
                WTAclEntry entry = (WTAclEntry) entries.nextElement();
                WTPrincipalReference who = entry.getPrincipalReference();
                int ruleType = entry.getPermissionType();

                //calculate index; all-except entries use indices 3-5
                if (entry.isAllExceptPrincipal()) {
                    // Permission types must be 0-2 so the shifted index stays inside the six-slot
                    // array. For example, an all-except deny entry (type 1) is stored at index 4.
                    ruleType += 3;
                }

                AccessPermissionSet permSet = entry.getPermissionSet();

                // intersect permissions with the permissions associated with
                // the object type - but *only* when all is not set
                if (!permSet.contains(AccessPermission.ALL)) {
                    permSet = permSet.getIntersection(typePermissions);
                }

                AccessPermissionSet[] entryArr = (AccessPermissionSet[]) entryMap.get(who);
                if (entryArr == null) {
                    // The slots are grant, deny and absolute deny for the positive entry (0-2),
                    // then the same three for the all-except entry (3-5). This layout must match
                    // the setters used when the rules are built below.
                    entryArr = new AccessPermissionSet[6];
                    entryMap.put(who, entryArr);
                }

                // A later entry for the same principal and slot overwrites an earlier one. This
                // happens when several rules share one selector and their maps are merged.
                entryArr[ruleType] = permSet;
            }
        }

        // principals are checked without access enforcement
        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        // The finally block restores the caller's enforcement flag even if a deletion throws.
        try {
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                //take the key (selector)
                AccessSelector selector = (AccessSelector) entry.getKey();
                // This is the same map as entry.getValue().
                HashMap entryMap = map.get(selector);

                //compress map into set of AccessControlRules and add to rule collection
                for (Iterator ii = entryMap.entrySet().iterator(); ii.hasNext();) {
                    Map.Entry principalEntry = (Map.Entry) ii.next();
                    WTPrincipalReference ref = (WTPrincipalReference) principalEntry.getKey();
                    AccessPermissionSet[] aps = (AccessPermissionSet[]) entryMap.get(ref);

                    // indices 0-2 hold the positive entries, 3-5 the all-except entries
                    boolean positive = !(aps[0] == null && aps[1] == null && aps[2] == null);
                    // A principal can yield up to two rules, one positive and one all-except.
                    boolean negative = !(aps[3] == null && aps[4] == null && aps[5] == null);

                    // rules of a deleted principal are deleted rather than returned
                    if (positive && isPrincipalDeleted(ref)) {
                        AdminDomainRef adr = AdminDomainRef.newAdminDomainRef(selector.getOwnerRef().getKey());
                        String type = selector.getTypeId();
                        String stateName = selector.getStateName();
                        // The state name "ALL" is passed on as null rather than looked up as a
                        // state name.
                        if("ALL".equals(stateName)) {
                        	stateName = null;
                        }

                        State  stateObj = State.toState(stateName);

                        try {
                            // Deleting is safe during the loop because it only iterates the
                            // in-memory map, not the query result.
                            deleteAccessControlRule(adr, type, stateObj, ref, false);
                        } catch (PolicyRuleDoesNotExistException e) {
                            // the rule is already gone; nothing to do
                        }
                    } else {
                        // Principal exists...
                        // create rules
                        if (positive) {
                            // positive entries
                            AccessControlRule posRule = new AccessControlRule(selector, ref, false);
                            posRule.setGrantPermissions(aps[0]);
                            posRule.setDenyPermissions(aps[1]);
                            posRule.setAbsoluteDenyPermissions(aps[2]);
                            rules.add(posRule);
                        }
                        if (negative) {
                            // negative entries
                            AccessControlRule negRule = new AccessControlRule(selector, ref, true);
                            negRule.setGrantPermissions(aps[3]);
                            negRule.setDenyPermissions(aps[4]);
                            negRule.setAbsoluteDenyPermissions(aps[5]);
                            rules.add(negRule);
                        }

                    }
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }

        return rules;
    }

    @Override
    public List<AccessControlRule> findAccessControlRules(List<AccessControlRule> aclRules)
            throws WTException, QueryException, WTPropertyVetoException {
        return AccessControlServerHelper.findAccessControlRules(aclRules);
    }

    /**
     * Gets static policy-based access control for <code>ac</code>. Returns <code>null</code> if
     * <code>ac</code> does not implement PolicyAccessControlled.
     *
     * @param ac the object whose access control information is to be returned (the <i>controlled
     *        object</i> or <i>controlled item</i>)
     *
     * @see PolicyAccessControlled
     */
    @Override
    public PolicyAcl getPolicyAcl(AccessControlled ac) throws WTException {
        if (!(ac instanceof PolicyAccessControlled)) {
            return null;
        }

        AdminDomainRef adminDomain =
                ((PolicyAccessControlled) ac).getDomainRef();
        if (adminDomain == null) {
            Object[] args = {ac.getClass(),
                    IdentityFactory.getDisplayIdentity(ac), };
            throw new WTRuntimeException(null, "wt.admin.adminResource", adminResource.NO_DOMAIN, args);
        }

        String persistedType = TypedUtility.getPersistedType(ac);

        if (persistedType == null) {
            throw new WTRuntimeException("Persisted type is null");
        }
        AccessSelector selector = AccessSelector.newAccessSelector();
        selector.setOwnerRef(adminDomain);
        selector.setTypeId(persistedType);

        // The state name is set only for lifecycle-managed objects with a non-null state.
        // Otherwise the selector carries no state.
        if (ac instanceof LifeCycleManaged) {
            State state = ((LifeCycleManaged) ac).getLifeCycleState();
            if (state != null) {
                String stateName = state.toString();
                if (stateName != null)
                    selector.setStateName(stateName);
            }
        }

        return getPolicyAcl(selector);
    }

    /**
     * Creates a new ALL rule for the given AdminDomainRef and type, unless a rule for them
     * already exists.
     *
     * @param domain the admin domain for which the rule is being created
     * @param type the persisted type of the objects to which the rule applies
     * @param delegate the principal that is granted all permissions
     */
    @Override
    public void createAllRule(AdminDomainRef domain, String type, WTPrincipalReference delegate)
            throws WTException {
        // The lookup and the insert share one transaction. Any exception, including the one for
        // duplicate rules, rolls both back.
        Transaction trx = new Transaction();
        try {
            trx.start();

            AccessSelector selector = AccessSelector.newAccessSelector();
            selector.setOwnerRef(domain);
            selector.setTypeId(type);

            QuerySpec qs = selector.getQuerySpec(AccessPolicyRule.class);
            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            // A new rule is created only when no rule exists for this domain and type without a
            // state.
            if (qr.size() == 0) {
                AccessPolicyRule rule = AccessPolicyRule.newAccessPolicyRule(selector);
                rule.setDomainRef(domain);
                AclEntrySet entrySet = new AclEntrySet();
                entrySet.setPositiveEntry(delegate, false, -1L);
                rule.setEntrySet(entrySet);
                // The rule is inserted before its entry so that the entry can point at a persisted
                // rule.
                PersistenceServerHelper.manager.insert(rule);

                WTAclEntry allAce =
                        createPolicyEntry(0, delegate, false, new AccessPermissionSet(AccessPermission.ALL));

                allAce.setAcl(rule);
                PersistenceServerHelper.manager.insert(allAce);
            } else if (qr.size() == 1) {
                // An existing rule is left untouched. It is read only to build the warning text.
                if (API_EXECUTION_LOGGER.isEnabledFor(Level.WARN)) {
                    AccessPolicyRule rule = (AccessPolicyRule) qr.nextElement();
                    AclEntrySet entrySet = rule.getEntrySet();
                    API_EXECUTION_LOGGER.warn("createAllRule: rule already exists for " + selector
                            + ", entrySet = " + (entrySet == null ? "" : entrySet.getDisplay()));
                }
            } else {
                // More than one rule for the selector is treated as an error and rolls back the
                // transaction.
                throw new WTException(
                        "createAllRule found more than one AccessPolicyRule for selector " + selector);
            }

            trx.commit();
            // Clearing the reference marks the commit as done, so the finally block skips the
            // rollback.
            trx = null;
        } catch (WTPropertyVetoException exc) {
            throw new WTException(exc);
        } finally {
            // rollback only if the commit was not reached
            if (trx != null) {
                trx.rollback();
            }
        }
        return;
    }

    @Override
    public void addPermission(WTCollection context, WTPrincipalReference pRef,
            AccessPermission permission, AdHocAccessKey contextKey) throws WTException {
        // The caller is logged only when trace is enabled, so the stack is not inspected
        // otherwise.
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        // A missing key is reported before a missing permission.
        if (contextKey == null) {
            Object[] args = new Object[]{"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (permission == null) {
            Object[] args = new Object[]{"permission"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        String key = contextKey.toString();
        // A single permission always yields a one-element set, so this overload needs no empty-set
        // check.
        AccessPermissionSet permSet = new AccessPermissionSet(permission);

        addPermissions(context, pRef, permSet, key);
    }

    @Override
    public void addPermission(WTCollection context, WTPrincipalReference pRef,
            AccessPermission permission, AdHocAccessKey contextKey, long ownerId) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (contextKey == null) {
            Object[] args = new Object[]{"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        // An owner id of 0 is rejected because the overloads without an owner pass 0.
        if (ownerId == 0) {
            Object[] args = new Object[]{"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, args);
        }

        if (permission == null) {
            Object[] args = new Object[]{"permission"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        // the key is qualified with the owner id
        String key = contextKey.toString() + '.' + Long.toString(ownerId);

        AccessPermissionSet permSet = new AccessPermissionSet(permission);

        addPermissions(context, pRef, permSet, key);
    }

    @Override
    public void addPermissions(WTCollection context, WTPrincipalReference pRef,
            AccessPermissionSet permission, AdHocAccessKey contextKey) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (contextKey == null) {
            Object[] args = new Object[]{"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        // Both null and empty sets are rejected, and always after the key check, so a missing key
        // is reported first.
        if (permission == null || permission.size() == 0) {
            Object[] args = new Object[]{"permissions"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        String key = contextKey.toString();

        addPermissions(context, pRef, permission, key);
    }

    @Override
    public void addPermissions(WTCollection context, WTPrincipalReference pRef,
            AccessPermissionSet permission, AdHocAccessKey contextKey, long ownerId) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (contextKey == null) {
            Object[] args = new Object[]{"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (ownerId == 0) {
            Object[] args = new Object[]{"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, args);
        }

        if (permission == null || permission.size() == 0) {
            Object[] args = new Object[]{"permissions"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        // the key is qualified with the owner id
        String key = contextKey.toString() + '.' + Long.toString(ownerId);

        addPermissions(context, pRef, permission, key);
    }

    @Override
    public void addPermissions(AdHocControlled subject, WTPrincipalReference pRef,
            AccessPermissionSet permission, AdHocAccessKey contextKey) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (contextKey == null) {
            Object[] args = new Object[]{"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (permission == null || permission.size() == 0) {
            Object[] args = new Object[]{"permissions"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        String key = contextKey.toString();

        addPermissions(subject, pRef, permission, key);
    }

    @Override
    public void addPermissions(AdHocControlled subject, WTPrincipalReference pRef,
            AccessPermissionSet permission, AdHocAccessKey contextKey, long ownerId) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (contextKey == null) {
            Object[] args = new Object[]{"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (ownerId == 0) {
            Object[] args = new Object[]{"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, args);
        }

        if (permission == null || permission.size() == 0) {
            Object[] args = new Object[]{"permissions"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        // the key is qualified with the owner id
        String key = contextKey.toString() + '.' + Long.toString(ownerId);

        addPermissions(subject, pRef, permission, key);
    }

    @Override
    public void changePermissions(AdHocControlled subject, WTPrincipalReference pRef,
            AccessPermissionSet grant, AccessPermissionSet deny, AdHocAccessKey contextKey)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        // 0 is passed when there is no owner id.
        _changePermissions(subject, pRef, grant, deny, contextKey, 0);
    }

    @Override
    public void changePermissions(AdHocControlled subject, WTPrincipalReference pRef,
            AccessPermissionSet grant, AccessPermissionSet deny, AdHocAccessKey contextKey,
            long ownerId) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        // An owner id of 0 is what the overloads without an owner pass on, so 0 is rejected here
        // to keep owner-qualified calls distinct.
        if (ownerId == 0) {
            Object[] args = new Object[]{"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, args);
        }
        _changePermissions(subject, pRef, grant, deny, contextKey, ownerId);
    }

    @Override
    public void changePermissions(WTCollection context, WTPrincipalReference pRef,
            AccessPermissionSet grant, AccessPermissionSet deny, AdHocAccessKey contextKey)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        // 0 is passed when there is no owner id.
        _changePermissions(context, pRef, grant, deny, contextKey, 0);
    }

    @Override
    public void changePermissions(WTCollection context, WTPrincipalReference pRef,
            AccessPermissionSet grant, AccessPermissionSet deny, AdHocAccessKey contextKey,
            long ownerId) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        // An owner id of 0 is what the overloads without an owner pass on, so 0 is rejected here.
        if (ownerId == 0) {
            Object[] args = new Object[]{"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, args);
        }
        _changePermissions(context, pRef, grant, deny, contextKey, ownerId);
    }

    /**
     * Copies all ad hoc access permissions from source to destination. After this copy the
     * destination object will contain the permissions of the source object; if the source has
     * none, the permissions of the destination are removed.
     */
    @Override
    public AdHocControlled copyPermissions(final AdHocControlled srcObj,
            final AdHocControlled destObj) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (srcObj == null) {
            Object[] args = new Object[]{"source"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (destObj == null) {
            Object[] args = new Object[]{"target"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        // Only the source has to be persisted. An unpersisted destination receives pending entries
        // instead of a database copy.
        if (!PersistenceHelper.isPersistent(srcObj)) {
            throw new WTInvalidParameterException("copyPermissions: source object must be persisted");
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("copyPermissions: "
                    + IdentityFactory.getDisplayIdentity(srcObj) + ", "
                    + IdentityFactory.getDisplayIdentity(destObj));
        }

        // Confirm that the source has access control specified.
        if (srcObj.getEntrySet() != null && !srcObj.getEntrySet().isEmpty()) {
            if (PersistenceHelper.isPersistent(destObj)) {
                // get access to the OID of the source
                ObjectIdentifier srcOid =
                        PersistenceHelper.getObjectIdentifier(srcObj);

                // get access to the OID of the destination
                ObjectIdentifier destOid =
                        PersistenceHelper.getObjectIdentifier(destObj);

                Object[] args = {new Long(srcOid.getId()), //1
                        new Long(destOid.getId()), //2
                        destOid.getClassname(), //3
                        null, //4
                        new Long(1L) //5
                };
                // The types must line up one-to-one with args: source id, destination id,
                // destination class name, null, 1.
                int[] sqlTypes = new int[]{Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.NUMERIC};

                // copy the entries in the database
                AdHocAccessProcedures.create();
                PersistentObjectManager.getPom().executeCall("AdHocAccessPK.CopyPermissions", args,
                        sqlTypes, (Integer) null);

                // the destination's cache corresponds to the source's entries
                destObj.setEntrySet(srcObj.getEntrySet().duplicate());
            } else {
                // destination is not persisted yet; copy the entries as pending ones
                QueryResult srcEntries = PersistenceServerHelper.manager.expand(srcObj, "entry",
                        AclEntryLink.class, true);
                // The set stays null only when the expand finds no entries, and the loop below
                // then never runs, so setPendingEntry is never called on null.
                AclEntrySet entrySet = null;
                if (srcEntries.size() > 0) {
                    entrySet = new AclEntrySet();
                }
                destObj.setEntrySet(entrySet);
                while (srcEntries.hasMoreElements()) {
                    WTAclEntry sourceEntry = (WTAclEntry) srcEntries.nextElement();
                    entrySet.setPendingEntry(sourceEntry);
                }
            }

            return destObj;
        }

        // Reached only when the source has no entries. The destination then loses its own entries,
        // so afterwards it mirrors the source.
        if (PersistenceHelper.isPersistent(destObj)) {
            // get access to the OID of the destination
            ObjectIdentifier destOid =
                    PersistenceHelper.getObjectIdentifier(destObj);

            Object[] args = {new Long(destOid.getId()), //1
                    null, //2
                    new Long(1L), //3
            };
            // In the same order as args.
            int[] sqlTypes = new int[]{Types.NUMERIC, Types.VARCHAR, Types.NUMERIC};

            // remove the destination's entries in the database
            AdHocAccessProcedures.create();
            PersistentObjectManager.getPom().executeCall("AdHocAccessPK.RemovePermissions",
                    args, sqlTypes, (Integer) null);
        }

        // clear out the destObj's cache
        destObj.setEntrySet(null);

        return destObj;
    }
	
	/**
	 * Copies principals and access permissions from the source AdHocControlled objects to
	 * the target AdHocControlled objects.  <code>sourcesToTargets</code>
	 * is a <code>WTValuedMap</code> mapping source <code>AdHocControlled</code>s to
	 * target <code>AdHocControlled</code>s.<p>
	 *
	 * <b>Errors</b>
	 * <dl compact>
	 * <dt>InvalidParameterException</dt><dd>if <code>sourcesToTargets</code> is <b>null</b></dd>
	 * <dt>InvalidParameterException</dt><dd>if the source objects are not all persistent</dd>
	 * <dt>WTException</dt><dd>wrapping anything else that goes wrong</dd>
	 * </dl>
	 *
	 * The entries of a persistent target are replaced by those of its source; a target that is
	 * not persistent receives the source's entries as pending entries.
	 *
	 * @param sourcesToTargets map (<code>WTValuedMap</code>) from source objects to target objects
	 */
	public void
	copyPermissions (WTValuedMap sourcesToTargets)
		throws WTException {
		// logCaller runs only when trace logging is on, so normal calls skip the cost of recording
		// the caller.
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (sourcesToTargets == null) {
			Object[] arguments = new Object[] { "sourcesToTargets" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		
		WTSet sources = sourcesToTargets.wtKeySet ();
		CollectionsHelper.validate (sources, AdHocControlled.class);
		CollectionsHelper.validate (sourcesToTargets.wtValues (), AdHocControlled.class);
		
		if (API_PARAMETERS_LOGGER.isTraceEnabled ()) {
			String msgString = "copyPermissions: sourcesToTargets size = " + sourcesToTargets.size ();
			API_PARAMETERS_LOGGER.trace (msgString);
		}
		
		CollectionsServerHelper.inflate (sourcesToTargets);
		
		// Every source must be persisted, because its entries are read from the store either way.
		// A single unpersisted source rejects the whole map before anything is changed.
		WTSet allPersistentSources = CollectionsHelper.getPersistedSubSet (sources, true);
		if (sources.size () != allPersistentSources.size ()) {
			throw new WTInvalidParameterException ("copyPermissions: source objects must be persisted");
		}
		
		ArrayList sourceOidList = null;
		ArrayList targetOidList = null;
		WTHashSet unpersistedSources = null;
		for (Iterator i = allPersistentSources.persistableIterator (); i.hasNext (); ) {
			// OK to trust the cast because of the validation of the Collections' content
			AdHocControlled source = (AdHocControlled) i.next ();
			AdHocControlled target = (AdHocControlled) sourcesToTargets.getPersistable (source);
			
			AclEntrySet sourceEntrySet = source.getEntrySet ();
			AclEntrySet targetEntrySet = target.getEntrySet ();
			// When both sides are empty there is nothing to copy and nothing to clear, so the pair
			// is left out of the database call and out of the pending-entry pass.
			if ((sourceEntrySet == null || sourceEntrySet.isEmpty ())
				&& (targetEntrySet == null || targetEntrySet.isEmpty ())) {
				continue;
			}
			
			// A persistent target is handled in the database and also mirrored in memory, so the
			// caller's object matches the stored rows without a re-read. A non-persistent target
			// has no rows yet, so it is filled later from the source's stored entries.
			if (PersistenceHelper.isPersistent (target)) {
				ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier (source);
				Object[] sourceOids = new Object[] { oi.getClassname (), new Long (oi.getId ()) };
				oi = PersistenceHelper.getObjectIdentifier (target);
				Object[] targetOids = new Object[] { oi.getClassname (), new Long (oi.getId ()) };
				
				if (sourceOidList == null) {
					sourceOidList = new ArrayList ();
					targetOidList = new ArrayList ();
				}
				sourceOidList.add (sourceOids);
				targetOidList.add (targetOids);
				// A null source set clears the target. A non-null but empty source set still gives
				// the target an empty duplicate.
				if (sourceEntrySet == null) {
					// make sure target is now empty
					target.setEntrySet (null);
				}
				else {
					// The target gets a duplicate rather than the source's own set instance.
					target.setEntrySet (sourceEntrySet.duplicate ());
				}
			}
			else {
				if (unpersistedSources == null) {
					unpersistedSources = new WTHashSet ();
				}
				unpersistedSources.add (source);
			}
		}
		
		if (sourceOidList != null) {
			
			// This check runs only when VALIDATE_TRANSACTION is true. In that case the
			// stored-procedure call below must join an open transaction, so the batch copy can be
			// committed or rolled back with the caller's work; without an open transaction it
			// fails before anything is written.
			if (VALIDATE_TRANSACTION && !PersistentObjectManager.getPom ().isTransactionActive ()) {
				Object[] arguments = new Object[] { "copyPermissions" };
				throw new WTException (null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, arguments);
			}
			
			// Both parameters are parallel lists of {classname, id} pairs. Element i of the source
			// list is copied onto element i of the target list, so the two lists must stay
			// appended in lockstep.
			StatementParameter[] parameters = new StatementParameter[2];
			StatementParameterFactory paramFactory = StatementParameterFactory.getInstance ();
			try {
				ClassInfo cl = WTIntrospector.getClassInfo (OidObjectList.class.getName ());
				parameters[0] = paramFactory.newStatementParameter (sourceOidList.toArray (), cl);
				parameters[1] = paramFactory.newStatementParameter (targetOidList.toArray (), cl);
			}
			catch (WTIntrospectionException e) {
				throw new WTException (e);
			}
			// A single database call copies the entries for every persistent pair gathered above.
			// No output parameter is expected.
			AdHocAccessProcedures.create();
			PersistentObjectManager.getPom ().executeCall (
				"AdHocAccessPK.MCopyAllPermissions", parameters, (StatementParameter) null);
		}
		
		if (unpersistedSources != null) {
			// The entries are read from the store, not from the in-memory sets. The result is
			// keyed by the source's ObjectReference, and each value is a list of WTAclEntry.
			HashMap adHocEntrySetMap = getAdHocEntries (unpersistedSources, (WTPrincipalReference) null);
			
			for (Iterator i = unpersistedSources.persistableIterator (); i.hasNext (); ) {
				// OK to trust the cast because of the validation of the Collections' content
				Persistable source = (Persistable) i.next ();
				AdHocControlled target = (AdHocControlled) sourcesToTargets.getPersistable (source);
				ArrayList entryList = (ArrayList) adHocEntrySetMap.get (ObjectReference.newObjectReference (source));
				AclEntrySet newEntrySet = null;
				// A source with no stored entries leaves its target with a null entry set, which
				// drops anything the target held before.
				if (entryList != null) {
					newEntrySet = new AclEntrySet ();
					for (Iterator j = entryList.iterator (); j.hasNext (); ) {
						newEntrySet.setPendingEntry ((WTAclEntry) j.next ());
					}
				}
				target.setEntrySet (newEntrySet);
			}
		}
	}
	
	/**
	 * Copies principals and access permissions from the source AdHocControlled
	 * object to the target AdHocControlled objects.
	 *
	 * @param source Object whose permissions are to be copied
	 * @param targets collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	whose permissions are to be replaced.
	 * @param owner_key owner key for the operation.  All <code>ACL</code>s modified by this
	 *	operation will contain this owner key.
	 */
	public void
	copyPermissions (AdHocControlled source, WTCollection targets, AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		// The owner key is reduced to its string form here. All string-key overloads match entries
		// by that exact text.
		copyPermissions (source, targets, owner_key.toString ());
	}
	
	/**
	 * Copies principals and access permissions from the source AdHocControlled
	 * object to the target AdHocControlled objects.
	 *
	 * @param source Object whose permissions are to be copied
	 * @param targets collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	whose permissions are to be replaced.
	 * @param owner_key owner key for the operation.  All <code>ACL</code>s modified by this
	 *	operation will contain this owner key.
	 * @param owner_id owner id for the operation.  All <code>ACL</code>s modified by this
	 *	operation will contain this owner id.
	 */
	public void
	copyPermissions (AdHocControlled source, WTCollection targets, AdHocAccessKey owner_key, long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (owner_id == 0) {
			Object[] arguments = new Object[] { "owner_id" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, arguments);
		}

		// The combined key is the owner key's text, a dot and the id. For example, key text "K"
		// with owner_id 42 gives "K.42". Zero is rejected because the key must carry a real id.
		copyPermissions (source, targets, owner_key.toString () + "." + Long.toString (owner_id));
	}
	
	/**
	 * Reassigns the permissions of one principal on the given AdHocControlled object
	 * to another principal.
	 *
	 * @param controlledObject object whose permissions are reassigned
	 * @param from PrincipalReference whose permissions are reassigned
	 * @param to PrincipalReference to which the permissions are assigned
	 * @param owner_key owner key for the operation.
	 */
	public void
	reassignPermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference from,
		WTPrincipalReference to,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		reassignPermissions (controlledObject, from, to, owner_key.toString ());
	}
	
	/**
	 * Reassigns the permissions of one principal on the given AdHocControlled object
	 * to another principal.
	 *
	 * @param controlledObject object whose permissions are reassigned
	 * @param from PrincipalReference whose permissions are reassigned
	 * @param to PrincipalReference to which the permissions are assigned
	 * @param owner_key owner key for the operation.
	 * @param owner_id owner id for the operation.
	 */
	public void
	reassignPermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference from,
		WTPrincipalReference to,
		AdHocAccessKey owner_key,
		long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (owner_id == 0) {
			Object[] arguments = new Object[] { "owner_id" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, arguments);
		}
		
		reassignPermissions (controlledObject, from, to, owner_key.toString () + "." + Long.toString (owner_id));
	}

	/**
	 * Removes a single permission for a single principal from all AdHocControlled objects specified.
	 *
	 * @param objects collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	from which the permission is to be removed.
	 * @param pr the principal to match on
	 * @param p the permission to remove
	 * @param owner_key the owner_key to match on
	 */
	public void
	removePermission (WTCollection objects, WTPrincipalReference pr, AccessPermission p, AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (p == null) {
			Object[] remArrayS = { "permission"};
			throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, remArrayS);
		}
		
		String key = owner_key.toString ();
		// The single permission is wrapped in a one-element Vector, so the collection-based
		// overload handles both cases.
		Vector permissions = new Vector (1);
		permissions.add (p);
		removePermissions (objects, pr, permissions, key);
	}
	
	/**
	 * Removes a single permission for a single principal from all AdHocControlled objects specified.
	 *
	 * @param objects collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	from which the permission is to be removed.
	 * @param pr the principal to match on
	 * @param p the permission to remove
	 * @param owner_key the owner_key to match on
	 * @param owner_id the owner_id to match on
	 */
	public void
	removePermission (WTCollection objects, WTPrincipalReference pr, AccessPermission p, AdHocAccessKey owner_key, long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (p == null) {
			Object[] remArrayS = { "permission"};
			throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, remArrayS);
		}
		if (owner_id == 0) {
			Object[] arguments = new Object[] { "owner_id" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, arguments);
		}
		
		String key = owner_key.toString () + "." + Long.toString (owner_id);
		Vector permissions = new Vector (1);
		permissions.add (p);
		removePermissions (objects, pr, permissions, key);
	}
	
	/**
	 * Removes permissions for a single principal from the given AdHocControlled object.
	 *
	 * @param controlledObject the object from which the permissions are to be removed
	 * @param pr the principal to match on
	 * @param permissions the permissions to remove
	 * @param owner_key the owner_key to match on
	 */
	public void
	removePermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference pr,
		AccessPermissionSet permissions,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (permissions == null || permissions.size () == 0) {
			Object[] arguments = new Object[] { "permissions" };
			throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, arguments);
		}
		removePermissions (controlledObject, pr, permissions, owner_key.toString ());
	}
	
	/**
	 * Removes permissions for a single principal from the given AdHocControlled object.
	 *
	 * @param controlledObject the object from which the permissions are to be removed
	 * @param pr the principal to match on
	 * @param permissions the permissions to remove
	 * @param owner_key the owner_key to match on
	 * @param owner_id the owner_id to match on
	 */
	public void
	removePermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference pr,
		AccessPermissionSet permissions,
		AdHocAccessKey owner_key,
		long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (owner_id == 0) {
			Object[] arguments = new Object[] { "owner_id" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.NONZERO_PARAMETER, arguments);
		}
		if (permissions == null || permissions.size () == 0) {
			Object[] arguments = new Object[] { "permissions" };
			throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, arguments);
		}
		
		removePermissions (controlledObject, pr, permissions, owner_key.toString () + "." + Long.toString (owner_id));
	}
	
	/**
	 * Removes all permissions for all principals with the specified owner_key
	 * from AdHocControlled objects.
	 *
	 * @param controlledObjects collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	from which the permissions are to be removed.
	 * @param owner_key the key to query on
	 */
	public void
	removePermissions (
		WTCollection controlledObjects,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		removePermissions (controlledObjects, owner_key.toString ());
	}
	
	/**
	 * Removes all permissions for all principals with the specified owner_key and owner_id
	 * from AdHocControlled objects.
	 *
	 * @param controlledObjects collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	from which the permissions are to be removed.
	 * @param owner_key the owner_key to query on
	 * @param owner_id the owner_id to query on.  Zero means no value.
	 */
	public void
	removePermissions (WTCollection controlledObjects, AdHocAccessKey owner_key, long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		String key;
		// Zero means no owner id. The bare owner key is used, and the flag is passed on, so the
		// callee is told that no id was given.
		boolean blankOwnerId = (owner_id == 0);
		if (blankOwnerId) {
			key = owner_key.toString ();
		}
		else {
			key = owner_key.toString () + "." + Long.toString (owner_id);
		}
		removePermissions (controlledObjects, key, blankOwnerId);
	}

	/**
	 * Replaces the ad-hoc permissions of the given principal on the given AdHocControlled
	 * object, for the given owner key, with the given permissions.
	 *
	 * @param controlledObject the AdHocControlled object to modify
	 * @param pr PrincipalReference representing the user or group to receive the entry
	 * @param permissions set of permissions to be on the entry; must not be empty
	 * @param owner_key the owner key for the entry
	 */
	public void
	setPermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference pr,
		AccessPermissionSet permissions,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (permissions == null || permissions.size () == 0) {
			Object[] arguments = new Object[] { "permissions" };
			throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, arguments);
		}
		// Replacement is passed as a change, with ALL_PERMISSION_SET as the first set and the
		// requested set as the second. 0L is passed for the owner id, so the key carries no id
		// suffix.
		_changePermissions (controlledObject, pr, ALL_PERMISSION_SET, permissions, owner_key, 0L);
	}
	
	/**
	 * Sets the ad-hoc entries with the given owner key on batches of AdHocControlled objects.
	 * Each batch in <code>ownerObjects</code> is a <code>WTList</code> whose entries are built
	 * from the <code>AdHocAclSpec</code> and principal map at the same index.  Either all
	 * objects must be persisted or none may be persisted.
	 *
	 * @see AdHocAclSpec
	 */
	@SuppressWarnings("synthetic-access")
	public void
	setPermissions (
		List ownerObjects,
		List specs,
		List maps,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (ownerObjects == null) {
			Object[] arguments = new Object[] { "objects" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (specs == null) {
			Object[] arguments = new Object[] { "specifications" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (maps == null) {
			Object[] arguments = new Object[] { "principal_maps" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
          }
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		
		String key = owner_key.toString ();
		int nBatches = ownerObjects.size ();
		// The three lists are parallel: batch i is built from specs.get(i) and maps.get(i). A
		// length mismatch is rejected before any object is examined.
		if (specs.size () != nBatches || maps.size () != nBatches) {
			throw new WTInvalidParameterException ("setPermissions: sizes of List parameters must be equal");
		}
		// All batches are flattened into one list, so type checking and the all-or-none
		// persistence rule apply across every batch together. An empty ownerObjects list passes
		// both branches and changes nothing.
		WTArrayList objects = new WTArrayList ();
		for (int i = 0; i < ownerObjects.size (); i++) {
			objects.connectAll ((WTList)ownerObjects.get (i));
		}
		
		CollectionsHelper.validate (objects, AdHocControlled.class);
		WTSet nonPersistentObjects = CollectionsHelper.getNonPersistedSubSet (objects, true);
		// A mix of persisted and unpersisted objects is rejected. Pending entries and database
		// rows cannot be updated in one consistent step.
		if (!nonPersistentObjects.isEmpty ()) {
			if (nonPersistentObjects.size () != objects.size ()) {
				throw new WTInvalidParameterException ("setPermissions: either all objects must be persisted or none may be persisted");
			}
			
			for (int i = 0; i < ownerObjects.size (); i++) {
				WTList owner_ps_oids = (WTList) ownerObjects.get (i);
				// With the key supplied, the map values are ready-made WTAclEntry objects that go
				// in as pending entries. The persisted path below calls the overload without a key
				// and gets principal-to-mask Long values instead.
				HashMap aclEntryMap = getPermissionMap ((AdHocAclSpec)specs.get (i), (Map)maps.get (i), key);
				for (Iterator j = owner_ps_oids.persistableIterator (); j.hasNext (); ) {
					// Cast OK because all AdHocControlled objects have been checked
					AdHocControlled owner = (AdHocControlled) j.next ();
					
					AclEntrySet entrySet = owner.getEntrySet ();
					if (entrySet == null) {
						// An object with no entry set and no entries to add is skipped, so it
						// never receives an empty set.
						if (aclEntryMap.size () > 0) {
							entrySet = new AclEntrySet ();
							owner.setEntrySet (entrySet);
						}
						else {
							// don't set an empty entry set
							continue;
						}
					}
					else {
						entrySet.validate ();
						// Pending entries for this key are removed first, so a repeated call
						// replaces them rather than adding to them. Pending entries for other keys
						// stay.
						entrySet.removePendingEntries (key);
					}
					for (Iterator k = aclEntryMap.entrySet ().iterator (); k.hasNext (); ) {
						Map.Entry e = (Map.Entry)k.next ();
						e.getKey ();
						WTAclEntry ace = (WTAclEntry) e.getValue ();
						entrySet.setPendingEntry (ace);
					}
					if (owner instanceof Notifiable) {
						ModifyObjectAccessSummaryEvent.getSummaryEvent ().contribute ((Notifiable)owner, "AD_HOC_CHANGE");
					}
				}
			}
			// Unpersisted objects are complete here, and the database path must not run for them.
			return;
		}
		
		WTSet persistentObjects = CollectionsHelper.getPersistedSubSet (objects, true);
		if (!persistentObjects.isEmpty ()) {
			if (persistentObjects.size () != objects.size ()) {
				throw new WTInvalidParameterException ("setPermissions: either all objects must be persisted or none may be persisted");
			}
			
			Transaction trx = new Transaction ();
			try {
				trx.start ();
				// Access checks are off, and the objects are locked and re-read. The comparison
				// with existing entries is made against their current stored state within this
				// transaction.
				RefreshSpec refreshSpec = new RefreshSpec ();
				refreshSpec.setDisableAccess (true);
				refreshSpec.setLock (true);
				refreshSpec.setForceRefresh (true);
				WTSet refreshedObjects = (WTSet) CollectionsHelper.manager.refresh (persistentObjects, refreshSpec);
				
				// This holds only the existing entries with this owner key, per object and per
				// principal. Entries owned by other keys are never touched by this method.
				HashMap actualEntriesMap = getAdHocEntries (refreshedObjects, key);
				WTHashSet ipSet = null, upSet = null, dpSet = null;
				for (int i = 0; i < ownerObjects.size (); i++) {
					WTList owner_ps_oids = (WTList)ownerObjects.get (i);
					// map of principal reference to permission mask
					HashMap aclEntryMap = getPermissionMap ((AdHocAclSpec)specs.get (i), (Map)maps.get (i));
					
					for (Iterator j = owner_ps_oids.persistableIterator (); j.hasNext (); ) {
						// Cast OK because all AdHocControlled objects have been checked
						AdHocControlled owner = (AdHocControlled) j.next ();
						AclEntrySet entrySet = owner.getEntrySet ();
						if (entrySet == null) {
							if (aclEntryMap.size () > 0) {
								entrySet = new AclEntrySet ();
								owner.setEntrySet (entrySet);
							}
							else {
								// don't set an empty entry set
								continue;
							}
						}
						// This map is consumed as principals are matched (see the remove below).
						// Whatever remains after the loop is an entry that is no longer wanted.
						HashMap actualAdHocEntries = (HashMap) actualEntriesMap.get (ObjectReference.newObjectReference (owner));
						for (Iterator k = aclEntryMap.entrySet ().iterator (); k.hasNext (); ) {
							Map.Entry e = (Map.Entry)k.next ();
							WTPrincipalReference principal = (WTPrincipalReference) e.getKey ();
							long perms = ((Long)e.getValue ()).longValue ();
							
							// update any existing entry to have the given permission mask
							if (actualAdHocEntries != null && actualAdHocEntries.containsKey (principal)) {
								WTAclEntry ae = (WTAclEntry) actualAdHocEntries.get (principal);
								// Only an entry whose mask actually differs is queued for update,
								// so unchanged entries cause no write.
								if (ae.getPermissionMask () != perms) {
									// plan to update existing entry to new permission mask
									ae.setPermissionMask (perms);
									if (upSet == null) {
										upSet = new WTHashSet ();
									}
									upSet.add (ae);
								}
							}
							else {
								// else add a new Entry for this owner_key, principal and permission mask
								WTAclEntry ae = WTAclEntry.newWTAclEntry ();
								ae.setOwner (key);
								ae.setPrincipalReference (principal);
								ae.setPermissionMask (perms);
								ae.setAcl (owner);
								
								if (ipSet == null) {
									ipSet = new WTHashSet ();
								}
								ipSet.add (ae);
							}
							// Removing matched principals is what leaves the delete candidates
							// behind in the map.
							if (actualAdHocEntries != null) {
								actualAdHocEntries.remove (principal);
							}
						}
						// When the object had no existing entries for this key, there is nothing
						// to delete. Note that the summary event below is then not contributed for
						// this owner.
						if (actualAdHocEntries == null) {
							continue;
						}
						// existing entries that were not given any more are deleted
						for (Iterator k = actualAdHocEntries.entrySet ().iterator (); k.hasNext (); ) {
							Map.Entry e = (Map.Entry)k.next ();
							if (dpSet == null) {
								dpSet = new WTHashSet ();
							}
							dpSet.add ((WTAclEntry) actualAdHocEntries.get ((WTPrincipalReference)e.getKey ()));
						}
						if (owner instanceof Notifiable) {
							ModifyObjectAccessSummaryEvent.getSummaryEvent ().contribute ((Notifiable)owner, "AD_HOC_CHANGE");
						}
					}
				}
				// The write order is: insert new rows, update changed masks, delete dropped ones.
				// Only after that are the objects' ACLs rebuilt and the objects saved. If nothing
				// changed, the objects are not written at all.
				if (upSet != null || ipSet != null || dpSet != null) {
					if (ipSet != null && !ipSet.isEmpty ()) {
						PersistenceServerHelper.manager.insert (ipSet);
					}
					if (upSet != null && !upSet.isEmpty ()) {
						PersistenceServerHelper.manager.update (upSet);
					}
					if (dpSet != null && !dpSet.isEmpty ()) {
						PersistenceServerHelper.manager.remove (dpSet);
					}
					updateAdHocAcls (refreshedObjects);
					PersistenceServerHelper.manager.update (refreshedObjects, false);
				}
				
				trx.commit ();
				// Clearing trx after commit is what keeps the finally block from rolling back a
				// committed transaction. Any exception before this point rolls everything back.
				trx = null;
			}
			catch (WTPropertyVetoException e) {
				throw new WTException (e);
			}
			finally {
				if (trx != null) {
					trx.rollback ();
				}
			}
		}
	}
	
	/**
	 * Duplicates all security labels from the source object to the target object.
	 * The target object must not be persistent.
	 *
	 * @param source source object
	 * @param target target object
	 */
	public void
	copySecurityLabels (SecurityLabeled source, SecurityLabeled target)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		
		// With no labels defined this returns before any argument is checked, so null arguments
		// are not rejected in that case.
		if (SecurityLabels.numberOfLabels == 0) {
			API_EXECUTION_LOGGER.trace ("copySecurityLabels: no security labels defined");
			return;
		}
		
		if (source == null) {
			Object[] arguments = new Object[] { "source" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		if (target == null) {
			Object[] arguments = new Object[] { "target" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, arguments);
		}
		// Labels may only be copied onto an object that has not been stored yet.
		if (PersistenceHelper.isPersistent (target)) {
			Object[] arguments = new Object[] { "target" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.PERSISTENT_OBJECT, arguments);
		}
		
		// Verification applies only to a source that is Persistable. Other SecurityLabeled sources
		// are copied unverified.
		if (source instanceof Persistable) {
			VerificationHelper.verify ((Persistable)source);
		}
		getSecurityLabelsCookie (target).copyLabels (source.getSecurityLabels ());
	}
	
	/**
	 * Duplicates the security labels of each source object to its corresponding
	 * target object.  The target objects must not be persistent.
	 *
	 * The source objects are verified before their labels are copied.
	 *
	 * @param sourcesToTargets a <code>WTValuedMap</code> mapping source objects to their corresponding
	 *	target objects
	 */
	public void
	copySecurityLabels (WTValuedMap sourcesToTargets)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (SecurityLabels.numberOfLabels == 0) {
			API_EXECUTION_LOGGER.trace ("copySecurityLabels: no security labels defined");
			return;
		}
		// Unlike copyPermissions, an empty map is rejected here. The check runs only when labels
		// are defined.
		if (sourcesToTargets == null || sourcesToTargets.isEmpty ()) {
			Object[] arguments = new Object[] { "sources_to_targets" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, arguments);
		}
		
		WTSet allSources = sourcesToTargets.wtKeySet ();
		CollectionsHelper.validate (allSources, SecurityLabeled.class);
		WTCollection allTargets = sourcesToTargets.wtValues ();
		CollectionsHelper.validate (allTargets, SecurityLabeled.class);
		
		if (API_PARAMETERS_LOGGER.isTraceEnabled ()) {
			String msgString = "copySecurityLabels: sources_to_targets size = " + sourcesToTargets.size ();
			API_PARAMETERS_LOGGER.trace (msgString);
		}
		// Every target must be unpersisted. A single stored target rejects the whole map before
		// any labels change.
		WTSet allNonPersistTargets = CollectionsHelper.getNonPersistedSubSet (allTargets, true);
		if (allTargets.size () != allNonPersistTargets.size ()) {
			Object[] arguments = new Object[] { "sources_to_targets" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", accessResource.PERSISTENT_VALUES, arguments);
		}
		// All sources are verified in one call before any target is changed, so a verification
		// failure leaves every target untouched.
		VerificationHelper.verify (allSources);
		for (Iterator itr = allSources.persistableIterator (); itr.hasNext (); ) {
			Persistable sourceObj = (Persistable) itr.next ();
			SecurityLabeled targetObj = (SecurityLabeled) sourcesToTargets.getPersistable (sourceObj);
			getSecurityLabelsCookie (targetObj).copyLabels (((SecurityLabeled) sourceObj).getSecurityLabels ());
		}
	}

    /**
     * Returns, for each label in the object's original label map, whether the principal may change
     * its value. Without the modify-security-labels permission, every label is reported
     * non-editable. The permission is checked once, before any label is looked at.
     */
    @Override
    public Map<String, Boolean> getEditableStatusForSecurityLabels(WTPrincipal principal, SecurityLabeled object)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal == null) {
            Object[] args = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        // A disabled principal is rejected outright rather than evaluated as having no access.
        if (principal.isDisabled()) {
            Object[] args = {"principal", WTPrincipalReference.newWTPrincipalReference(principal)};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
        }

        if (object == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        Map<String, Boolean> statuses;

        if (_hasAccess(principal, object, MODIFY_SECURITY_LABELS_PERMISSION)) {
            final SecurityLabels secLabels = getSecurityLabelsCookie(object);
            final Map<String, String> originalLabels = secLabels.getOriginalSecurityLabelsMap();
            // Only labels present in the object's original label map appear in the result, so a
            // label missing there is missing from the returned map too.
            statuses = new HashMap<String, Boolean>(SecurityLabels.numberOfLabels);
            String label;
            Boolean status;
            for (Map.Entry<String, String> entry : originalLabels.entrySet()) {
                label = entry.getKey();
                if ((isAllowedToModifySecurityLabelValue(principal, object, label, entry.getValue())) == true) {
                    status = Boolean.TRUE;
                } else {
                    status = Boolean.FALSE;
                }
                statuses.put(label, status);
            }
        } else {
            // A copy of the shared non-editable map is returned, so callers can modify the result
            // without altering the static defaults.
            statuses = new HashMap<String, Boolean>(SecurityLabels.nonEditableStatus);
        }

        return statuses;
    }

    /**
     * Aggregate form: a label is editable only if the principal may change it on every persisted
     * object in the collection. The permission check covers the whole collection.
     */
    @Override
    public Map<String, Boolean> getEditableStatusForSecurityLabels(WTPrincipal principal, WTCollection objects)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal == null) {
            Object[] args = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (principal.isDisabled()) {
            Object[] args = {"principal", WTPrincipalReference.newWTPrincipalReference(principal)};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
        }

        // A null or empty collection is rejected before any access check runs.
        if (objects != null && !objects.isEmpty()) {
            CollectionsHelper.validate(objects, SecurityLabeled.class);
        } else {
            Object[] args = {"objects"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        Map<String, Boolean> statuses;

        if (hasAccess(principal, objects, MODIFY_SECURITY_LABELS_PERMISSION)) {
            statuses = new HashMap<String, Boolean>(SecurityLabels.numberOfLabels);
            // allow only WT objects to be processed for status
            WTSet objects_wt = CollectionsHelper.getPersistedSubSet(objects, true);
            // If no object is persisted, the empty map is returned, not the non-editable defaults.
            if (!objects_wt.isEmpty()) {
                String label;
                String value;
                Boolean oldStatus;
                Boolean newStatus;
                Iterator<Persistable> iter = objects_wt.persistableIterator();
                while (iter.hasNext()) {
                    SecurityLabeled object = (SecurityLabeled) iter.next();
                    final SecurityLabels secLabels = getSecurityLabelsCookie(object);
                    final Map<String, String> originalLabels = secLabels.getOriginalSecurityLabelsMap();
                    for (Map.Entry<String, String> entry : originalLabels.entrySet()) {
                        label = entry.getKey();
                        value = entry.getValue();
                        oldStatus = statuses.get(label);
                        if ((isAllowedToModifySecurityLabelValue(principal, object, label, value)) == true) {
                            // TRUE is written only when no earlier object has decided this label,
                            // so it never overwrites a FALSE.
                            if (oldStatus == null) {
                                statuses.put(label, Boolean.TRUE);
                            }
                        } else {
                            // FALSE always wins and is never reset. For example, if a label is
                            // editable on the first object but not on the second, the result is
                            // FALSE whatever the iteration order.
                            if (oldStatus == null || oldStatus == Boolean.TRUE) {
                                statuses.put(label, Boolean.FALSE);
                            }
                        }
                    }
                }
            }
        } else {
            statuses = new HashMap<String, Boolean>(SecurityLabels.nonEditableStatus);
        }

        return statuses;
    }

    /**
     * Tells whether one label on the object blocks the principal. The ACL result is checked first,
     * and agreements can only lift a restriction, never add one.
     */
    @Override
    public boolean isRestrictedBySecurityLabel(WTPrincipal principal, boolean ignoreAgreements,
                                               SecurityLabeled object, String label_name)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal == null) {
            Object[] args = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (principal.isDisabled()) {
            Object[] args = {"principal", WTPrincipalReference.newWTPrincipalReference(principal)};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
        }

        if (!SecurityLabels.definedLabelsToValues.containsKey(label_name)) {
            Object[] args = {"label_name", label_name};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        if (object == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        // Only persistable objects can be checked for dangling references. Other SecurityLabeled
        // objects go straight to evaluation.
        if (object instanceof Persistable) {
            VerificationHelper.verify((Persistable) object);
        }

        boolean is_restricted = false;

        final SecurityLabels securityLabels = getSecurityLabelsCookie(object);
        final String label_value = securityLabels.getInternalLabelValue(label_name);

        // An unset label, or one holding the literal "NULL", never restricts anyone.
        if (label_value != null && !label_value.equals("NULL")) {
            final boolean is_ACL_restricted = _isRestrictedBySecurityLabelValue(principal,
                    ignoreAgreements, label_name, label_value, object);
            if (is_ACL_restricted) {
                is_restricted = true;

                // Agreements may lift the restriction imposed by the ACL.
                if (agreementsEnabled && !ignoreAgreements) {
                    // Agreement types are configured per label value. When no type is configured,
                    // the ACL restriction stands.
                    final TypeIdentifier agreementTypeId =
                            slConfig.getAgreementType(label_name, label_value);
                    if (agreementTypeId != null) {
                        final AdditionalEvaluationParameters aep = new AdditionalEvaluationParameters();
                        aep.add(agreementTypeId, label_name, label_value);
                        // A null result from hasAuthorization is taken as an authorization that
                        // lifts the restriction. Any non-null result leaves the object restricted.
                        if (AgreementServerHelper.service.hasAuthorization(aep, object, principal) == null) {
                            is_restricted = false;
                        }
                    }
                }
            }
        }

        return is_restricted;
    }

    @Override
    public boolean isRestrictedBySecurityLabels(WTPrincipal principal, SecurityLabeled object)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        // This overload always evaluates agreements.
        return _isRestrictedBySecurityLabels(principal, false, object);
    }

    @Override
    public boolean isRestrictedBySecurityLabels(WTPrincipal principal, boolean ignoreAgreements,
                                                SecurityLabeled object)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        return _isRestrictedBySecurityLabels(principal, ignoreAgreements, object);
    }

    @Override
    public boolean isRestrictedBySecurityLabelValue(WTPrincipal principal, String label_name, String label_value)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal == null) {
            Object[] args = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (principal.isDisabled()) {
            Object[] args = {"principal", WTPrincipalReference.newWTPrincipalReference(principal)};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
        }

        if (!SecurityLabels.definedLabelsToValues.containsKey(label_name)) {
            Object[] args = {"label_name", label_name};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        // The value must be defined for this label, not just for some label.
        if (!SecurityLabels.isLabelValueDefined(label_name, label_value)) {
            Object[] args = {"label_value", label_value};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        // No target object is known here.
        return _isRestrictedBySecurityLabelValue(principal, false, label_name,
                label_value, null);
    }

    @Override
    public void setSecurityLabel(SecurityLabeled obj, String label_name, String label_value,
                                 boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (obj == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (!SecurityLabels.definedLabelsToValues.containsKey(label_name)) {
            Object[] args = {"label_name", label_name};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        if (!SecurityLabels.isLabelValueDefined(label_name, label_value)) {
            Object[] args = {"label_value", label_value};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabel: " + IdentityFactory.getDisplayIdentity(obj)
                    + ", " + label_name + " = " + label_value
                    + ", persist updates = " + persist_update);
        }

        // The single label is wrapped in a one-entry map, so single-label and multi-label updates
        // share one code path.
        Map<String, String> securityLabels = new HashMap<String, String>(1);
        securityLabels.put(label_name, label_value);

        _setSecurityLabels(obj, securityLabels, persist_update, true);
    }

    @Override
    public void setSecurityLabel(WTCollection objects, String sec_label_name,
                                 String sec_label_value, boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (objects == null || objects.isEmpty()) {
            Object[] args = {"objects"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }
        // This check runs after the null/empty check, so an empty collection reports code 24
        // rather than a type error.
        CollectionsHelper.validate(objects, SecurityLabeled.class);

        if (!SecurityLabels.definedLabelsToValues.containsKey(sec_label_name)) {
            Object[] args = {"label_name", sec_label_name};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }
        if (!SecurityLabels.isLabelValueDefined(sec_label_name, sec_label_value)) {
            Object[] args = {"label_value", sec_label_value};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabel: objects size = " + objects.size()
                    + ", " + sec_label_name + " = " + sec_label_value
                    + ", persist updates = " + persist_update);
        }

        Map<String, String> securityLabels = new HashMap<String, String>(1);
        securityLabels.put(sec_label_name, sec_label_value);

        // Every object is mapped to the same map instance, so the whole collection receives an
        // identical label set.
        WTKeyedMap objects_to_security_labels = new WTKeyedHashMap(objects.size());
        for (Iterator<Persistable> persistableIterator = objects.persistableIterator(); persistableIterator.hasNext(); ) {
            objects_to_security_labels.put(persistableIterator.next(), securityLabels);
        }

        _setSecurityLabels(objects_to_security_labels, persist_update);
    }

    @Override
    public void setSecurityLabels(SecurityLabeled obj, Map<String, String> security_labels,
                                  boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (obj == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (security_labels == null || security_labels.isEmpty()) {
            Object[] args = {"security_labels"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        if (!SecurityLabels.areLabelsAndValuesDefined(security_labels)) {
            Object[] args = {"security_labels", security_labels};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabels: " + IdentityFactory.getDisplayIdentity(obj)
                    + ", " + security_labels
                    + ", persist updates = " + persist_update);
        }

        _setSecurityLabels(obj, security_labels, persist_update, true);
    }

    /**
     * Accepts labels encoded as "name=value" pairs separated by "/". For example, "A=x/B=y"
     * becomes {A=x, B=y}.
     */
    @Override
    public void setSecurityLabels(SecurityLabeled obj, String encoded_sec_labels, boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (obj == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (encoded_sec_labels == null || encoded_sec_labels.length() == 0) {
            Object[] args = {"security_labels"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        // Check representation of security labels in the string.
        Map<String, String> secLabelsMap = new HashMap<String, String>();
        // String.split drops trailing empty pieces, so "A=x/" is accepted. However, "A=x//B=y"
        // yields an empty piece with no "=" and is rejected.
        final String[] sec_labels_pairs = encoded_sec_labels.split("/");
        String secLabel, secLabelValue;
        int pos;
        boolean is_sec_label_string_correct = true;
        for (String sec_labels_pair : sec_labels_pairs) {
            // Only the first "=" splits a pair, so a value may itself contain "=". For example,
            // "A=x=y" gives A -> "x=y".
            pos = sec_labels_pair.indexOf("=");
            if (pos < 0) {
                is_sec_label_string_correct = false;
                break;
            }

            secLabel = sec_labels_pair.substring(0, pos);
            if (secLabel.length() == 0) {
                is_sec_label_string_correct = false;
                break;
            }

            secLabelValue = sec_labels_pair.substring(pos + 1);
            // An empty value is allowed only for custom labels.
            if (secLabelValue.length() == 0 && !SecurityLabelsHelper.isCustomLabel(secLabel)) {
                is_sec_label_string_correct = false;
                break;
            }

            // If a label name repeats, the later pair overwrites the earlier one.
            secLabelsMap.put(secLabel, secLabelValue);
        }

        // The string must be well formed and every name and value must be defined. Otherwise the
        // whole string is reported as invalid and nothing is set.
        if (is_sec_label_string_correct && SecurityLabels.areLabelsAndValuesDefined(secLabelsMap)) {
            if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
                API_PARAMETERS_LOGGER.trace("setSecurityLabels: " + IdentityFactory.getDisplayIdentity(obj)
                        + ", " + secLabelsMap
                        + ", persist updates = " + persist_update);
            }
            _setSecurityLabels(obj, secLabelsMap, persist_update, true);
        } else {
            Object[] args = {"security_labels", encoded_sec_labels};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }
    }

    @Override
    public void setSecurityLabels(WTCollection objects, Map<String, String> security_labels,
                                  boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (objects == null || objects.isEmpty()) {
            Object[] args = {"objects"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }
        CollectionsHelper.validate(objects, SecurityLabeled.class);

        if (security_labels == null || security_labels.isEmpty()) {
            Object[] args = {"security_labels"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }
        if (!SecurityLabels.areLabelsAndValuesDefined(security_labels)) {
            Object[] args = {"security_labels", security_labels};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabels: objects size = " + objects.size()
                    + ", " + security_labels
                    + ", persist updates = " + persist_update);
        }

        WTKeyedMap objects_to_security_labels = new WTKeyedHashMap(objects.size());
        for (Iterator<Persistable> persistableIterator = objects.persistableIterator(); persistableIterator.hasNext(); ) {
            objects_to_security_labels.put(persistableIterator.next(), security_labels);
        }

        _setSecurityLabels(objects_to_security_labels, persist_update);
    }

    /**
     * Each key may carry its own label map. All maps are validated before any update, so one bad
     * entry rejects the entire call.
     */
    @Override
    public void setSecurityLabels(WTKeyedMap objects_to_security_labels_map, boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (objects_to_security_labels_map == null || objects_to_security_labels_map.isEmpty()) {
            Object[] args = {"objects_to_security_labels_map"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        CollectionsHelper.validate(objects_to_security_labels_map.wtKeySet(), SecurityLabeled.class);

        // The cast assumes every value in the map is a Map<String, String>.
        final Collection<Map<String, String>> all_security_label_maps =
                (Collection<Map<String, String>>) objects_to_security_labels_map.values();
        for (Map<String, String> security_labels : all_security_label_maps) {
            if (security_labels == null || security_labels.isEmpty()) {
                API_PARAMETERS_LOGGER.error("setSecurityLabels: A security label map in the "
                        + "\"objects_to_security_labels_map\" parameter is empty or null.");
                Object[] args = {"objects_to_security_labels_map",
                        objects_to_security_labels_map};
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
            }

            if (!SecurityLabels.areLabelsAndValuesDefined(security_labels)) {
                API_PARAMETERS_LOGGER.error("setSecurityLabels: A security label map in the "
                        + "\"objects_to_security_labels_map\" contains undefined label names or values.");
                Object[] args = {"objects_to_security_labels_map",
                        objects_to_security_labels_map};
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
            }
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabels: objects_to_security_labels_map size = "
                    + objects_to_security_labels_map.size()
                    + ", persist updates = " + persist_update);
        }

        _setSecurityLabels(objects_to_security_labels_map, persist_update);
    }

    @Override
    public void syncSecurityLabels(WTKeyedMap sources_to_targets) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        // When no labels are defined, the call returns before validating its argument, so even a
        // null map is accepted silently.
        if (SecurityLabels.numberOfLabels == 0) {
            API_EXECUTION_LOGGER.trace("syncSecurityLabels: no security labels defined");
            return;
        }

        if (sources_to_targets == null || sources_to_targets.isEmpty()) {
            Object[] args = {"sources_to_targets"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
        }

        final WTSet objects_set = sources_to_targets.wtKeySet();

        // Verify sources_to_targets contains persisted SecurityLabeled objects.
        CollectionsHelper.validate(objects_set, SecurityLabeled.class);
        // Sources must already be persisted. A transient source makes the whole call fail with
        // code 34 before the transaction starts.
        WTSet nonPersistedObjects = CollectionsHelper.getNonPersistedSubSet(objects_set, true);
        if (!nonPersistedObjects.isEmpty()) {
            Object[] args = {"sources_to_targets"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                    accessResource.NON_PERSISTENT_KEYS_OR_VALUES, args);
        }

        // Verify sources_to_targets doesn't contain dangling references.
        VerificationHelper.verify(objects_set);

        API_PARAMETERS_LOGGER.trace("syncSecurityLabels: sources_to_targets size = " + sources_to_targets.size());

        WTCollection changedTargetObjects = new WTArrayList();

        // All target changes, the access event and the database update share one transaction. Any
        // exception, including a bad target collection found partway through, rolls back the
        // labels already copied for earlier sources.
        Transaction trx = new Transaction();
        try {
            trx.start();

            // The sources are inflated so their label cookies can be read. They are deflated again
            // after the loop only if they arrived deflated, which keeps the caller's collection
            // state. On an exception, the collection stays inflated.
            final boolean is_objects_set_deflated = !CollectionsHelper.isInflated(objects_set);
            if (is_objects_set_deflated) {
                CollectionsServerHelper.inflate(objects_set);
            }

            String prev_label_value;
            Iterator<Persistable> src_objects_iter = objects_set.persistableIterator();
            while (src_objects_iter.hasNext()) {
                SecurityLabeled source_object = (SecurityLabeled) src_objects_iter.next();

                SecurityLabels tgt_secLabelsCookie;
                final SecurityLabels src_secLabelsCookie = getSecurityLabelsCookie(source_object);
                // Each value is expected to be a WTCollection of persisted SecurityLabeled
                // targets.
                final WTCollection target_objects = (WTCollection) sources_to_targets.get(source_object);
                if (target_objects != null && !target_objects.isEmpty()) {
                    // verify target_objects contains SecurityLabeled objects
                    CollectionsHelper.validate(target_objects, SecurityLabeled.class);
                    // verify target_objects contains only persisted objects
                    final WTSet expected_objects = CollectionsHelper.getNonPersistedSubSet(target_objects, true);
                    // Non-persisted targets are rejected with the same code 34 used for sources.
                    if (!expected_objects.isEmpty()) {
                        Object[] args = {"sources_to_targets"};
                        throw new WTInvalidParameterException(null, "wt.access.accessResource",
                                accessResource.NON_PERSISTENT_KEYS_OR_VALUES, args);
                    }

                    if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
                        API_PARAMETERS_LOGGER.trace("syncSecurityLabels: target objects size = "
                                + target_objects.size() + " for source object "
                                + IdentityFactory.getDisplayIdentity(source_object));
                    }

                    final boolean is_target_objects_coll_deflated = !CollectionsHelper.isInflated(target_objects);
                    if (is_target_objects_coll_deflated) {
                        CollectionsServerHelper.inflate(target_objects);
                    }

                    SecurityLabeled target_object;
                    Iterator<Persistable> tgt_objects_iter = target_objects.persistableIterator();
                    while (tgt_objects_iter.hasNext()) {
                        target_object = (SecurityLabeled) tgt_objects_iter.next();
                        tgt_secLabelsCookie = getSecurityLabelsCookie(target_object);

                        // The previous value is captured before copyLabels overwrites it, so the
                        // summary event can report what changed.
                        prev_label_value = tgt_secLabelsCookie.getInternalValue();
                        // If a target appears under more than one source, the source iterated last
                        // determines its final labels.
                        tgt_secLabelsCookie.copyLabels(src_secLabelsCookie);

                        if (target_object instanceof Notifiable) {
                            ModifySecurityLabelsSummaryEvent.getSummaryEvent().contribute((Notifiable) target_object, prev_label_value);
                        }
                        // Only objects that received copied labels are dispatched and updated.
                        changedTargetObjects.add(target_object);
                    }

                    if (is_target_objects_coll_deflated) {
                        target_objects.deflate();
                    }
                } else {
                    if (API_PARAMETERS_LOGGER.isEnabledFor(Level.ERROR)) {
                        API_PARAMETERS_LOGGER.error("syncSecurityLabels: target collection for"
                                + " source object " + IdentityFactory.getDisplayIdentity(source_object) + " is "
                                + ((target_objects == null) ? "null" : "empty"));
                    }
                    Object[] args = {"sources_to_targets"};
                    throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
                }
            }

            if (is_objects_set_deflated) {
                objects_set.deflate();
            }

            // W.r.t. the changed objects, fire access control event and store changes in database
            dispatchAccessEvent("MODIFY_SECURITY_LABELS", changedTargetObjects);

            PersistenceServerHelper.manager.update(changedTargetObjects, false);

            trx.commit();
            // Clearing the reference after a successful commit keeps the finally block from
            // rolling back committed work.
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

	public void logNotAuthorized(AccessControlled aControlled,
			WTPrincipal principal, AccessPermission permission)
			throws WTException {
		// The message is built only when not-authorized auditing or report debugging is on. Once
		// built, it is always logged at error level and also emitted as an event.
		if (AccessControlServerHelper.isNotAuthorizedAuditEnabled()
				|| REPORT_LOGGER.isDebugEnabled()) {
			WTMessage msg;
			// Display identities are read with access enforcement off, so logging a denial is not
			// itself denied. The finally block restores the earlier setting even if the lookup
			// throws.
			boolean resetAccess = SessionServerHelper.manager
					.setAccessEnforced(false);
			DisplayIdentity dispId;
			try {
				dispId = IdentityFactory.getDisplayIdentity(aControlled);
			} finally {
				SessionServerHelper.manager.setAccessEnforced(resetAccess);
			}
			if (aControlled instanceof DomainAdministered) {
				DomainAdministered aDomainAdministered = (DomainAdministered) aControlled;

				AdminDomainRef admDomRef = DomainAdministeredHelper
						.getAdminDomainRef(aDomainAdministered);
				String containerPath = AdministrativeDomainServerHelper.manager
						.getLogDomainPath(admDomRef);

				// Domain-administered objects get the longer message "15", which adds the domain
				// path as a fourth argument. Others get "14" with three arguments.
				Object[] args = { principal.getName(), permission, dispId,
						containerPath };
				msg = new WTMessage("wt.access.accessResource", accessResource.NOT_PERMITTED_IN_DOMAIN, args);
			} else {
				Object[] args = { principal.getName(), permission, dispId };
				msg = new WTMessage("wt.access.accessResource", accessResource.NOT_PERMITTED, args);
			}

			REPORT_LOGGER.error(msg.getLocalizedMessage(Locale.US));
			emitAccessEvent("NOT_AUTHORIZED", aControlled, permission, msg);
		}
	}

	class EventListener extends ServiceEventListenerAdapter {
		public EventListener(String manager_name) {
			super(manager_name);
		}

		public void notifyVetoableEvent(Object anEvent) throws WTException {
			// Events that are not keyed carry no type, so they are ignored.
			if (!(anEvent instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent ve = (KeyedEvent) anEvent;
			Object target = ve.getEventTarget();
			final String type = ve.getEventType();

			if (type.equals("POST_DELETE")) {
				if ((target instanceof AdministrativeDomain)) {
					if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
						StandardAccessControlManager.EVENT_LOGGER
								.debug("=> Access Control EventListener - IN: "
										+ type + ", event target = " + target);
					}

					AdministrativeDomain domain = (AdministrativeDomain) target;
					AdminDomainRef domainRef = AdminDomainRef
							.newAdminDomainRef(domain);
					StandardAccessControlManager.this.deletePolicyAcls(domainRef);
				}
				// This type returns here, so the closing "OUT" debug line is not written for it.
				return;
			} else if (type.equals("POST_CHANGE_DOMAIN")) {
				if (!(target instanceof AdministrativeDomain)) {
					return;
				}
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type + ", event target = " + target);
				}

				final AdministrativeDomain domain = (AdministrativeDomain) target;

				// Policy ACLs are rebuilt only after the domain change commits. A rollback does
				// nothing. A failure after commit cannot undo the transaction, so it is swallowed
				// and its stack trace is printed only when event debugging is on.
				TransactionListener translistener = new TransactionListener() {
					public void notifyCommit() {
						try {
							StandardAccessControlManager.this
									.updatePolicyAcls(AdminDomainRef
											.newAdminDomainRef(domain));
						} catch (WTException e) {
							if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
								e.printStackTrace();
							}
						}
					}

					public void notifyRollback() {
					}
				};
				Transaction.addTransactionListener(translistener);
			}

			StandardAccessControlManager.EVENT_LOGGER
					.debug("<= Access Control EventListener - OUT");
		}
	}

	class MultiEventListener extends ServiceEventListenerAdapter {
		public MultiEventListener(String manager_name) {
			super(manager_name);
		}

		public void notifyVetoableMultiObjectEvent(Object anEvent)
				throws WTException {
			if (!(anEvent instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent ve = (KeyedEvent) anEvent;
			String type = ve.getEventType();
			// Each branch first casts the target to a collection. It returns early when the batch
			// holds nothing this manager handles.
			if (type.equals("PRE_INSERT")) {
				WTCollection target = (WTCollection) ((PersistenceManagerEvent) anEvent)
						.getEventTarget();

				if (!target.containsInstance(AdHocControlled.class)) {
					return;
				}

				boolean isDbg = StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled();
				boolean isDbgTrace = StandardAccessControlManager.EVENT_LOGGER
						.isTraceEnabled();
				if (isDbg) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				for (Iterator iter = target.persistableIterator(
						AdHocControlled.class, true); iter.hasNext();) {
					AdHocControlled aAdHocControlled = (AdHocControlled) iter
							.next();

					if (isDbgTrace) {
						StandardAccessControlManager.EVENT_LOGGER
								.trace("   event target = " + aAdHocControlled);
					}

					AclEntrySet entrySet = aAdHocControlled.getEntrySet();

					// Before insert, a non-empty entry set that has no pending positive entries is
					// cleared to null. Only objects with pending ad hoc rules keep an entry set.
					if ((entrySet != null) && (!entrySet.isEmpty())
							&& (entrySet.getPendingPositiveEntries() == null)) {
						if (isDbg) {
							StandardAccessControlManager.EVENT_LOGGER
									.debug("No pending ad hoc access control rules, clearing ACL for "
											+ aAdHocControlled);
						}

						aAdHocControlled.setEntrySet(null);
					}
				}
			} else if (type.equals("INSERT")) {
				WTCollection target = (WTCollection) ((PersistenceManagerEvent) anEvent)
						.getEventTarget();

				if ((!target.containsInstance(AdHocControlled.class))
						&& (!target.containsInstance(AdHocAclSpec.class))
						&& (!target.containsInstance(SecurityLabeled.class))) {
					return;
				}

				boolean isDbg = StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled();
				boolean isDbgTrace = StandardAccessControlManager.EVENT_LOGGER
						.isTraceEnabled();

				if (isDbg) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				for (Iterator iter = target.persistableIterator(
						AdHocAclSpec.class, true); iter.hasNext();) {
					Object tmp = iter.next();
					AdHocAclSpec aAdHocAclSpec = (AdHocAclSpec) tmp;

					if (isDbgTrace) {
						StandardAccessControlManager.EVENT_LOGGER
								.trace("   AdHocAclSpec event target = "
										+ aAdHocAclSpec);
					}

					// Every AdHocAclSpec in the batch needs at least one role. One empty spec
					// throws, and that vetoes the whole insert before any ACL entry is built.
					Enumeration roles = aAdHocAclSpec.getRoles();
					if (!roles.hasMoreElements()) {
						throw new WTException(
								"wt.access.StandardAccessControlManager: AdHocAclSpec cannot be empty");
					}
				}

				// ACL entries from all targets are gathered here and inserted in one call. The
				// call is skipped when nothing is pending.
				WTArrayList adHocAcls = new WTArrayList();

				for (Iterator iter = target.persistableIterator(
						AdHocControlled.class, true); iter.hasNext();) {
					AdHocControlled aAdHocControlled = (AdHocControlled) iter
							.next();

					if (isDbgTrace) {
						StandardAccessControlManager.EVENT_LOGGER
								.trace("   AdHocControlled event target = "
										+ aAdHocControlled);
					}

					AclEntrySet entrySet = aAdHocControlled.getEntrySet();
					Hashtable pendingPositiveEntries = null;
					if ((entrySet != null) && (!entrySet.isEmpty())) {
						pendingPositiveEntries = entrySet
								.getPendingPositiveEntries();
					}
					if (pendingPositiveEntries != null) {
						if (isDbg) {
							StandardAccessControlManager.EVENT_LOGGER
									.debug("Persisting pending ad hoc access control rules for "
											+ aAdHocControlled);
						}

						// Pending entries map a principal reference to a table of permission key
						// and Long mask. One WTAclEntry is made for each pair. For example, 2
						// principals with 3 keys each give 6 entries.
						for (Enumeration keys = pendingPositiveEntries.keys(); keys
								.hasMoreElements();) {
							WTPrincipalReference aRef = (WTPrincipalReference) keys
									.nextElement();
							Hashtable aperms = (Hashtable) pendingPositiveEntries
									.get(aRef);

							for (Enumeration p = aperms.keys(); p
									.hasMoreElements();) {
								String perm = (String) p.nextElement();
								Long permMask = (Long) aperms.get(perm);
								WTAclEntry aAclEntry = WTAclEntry
										.newWTAclEntry();
								try {
									aAclEntry.setOwner(perm);
									aAclEntry.setPrincipalReference(aRef);
									aAclEntry.setPermissionMask(permMask);
									aAclEntry.setAcl(aAdHocControlled);
								} catch (WTPropertyVetoException e) {
									// A veto from any setter aborts the whole event as a
									// WTException.
									throw new WTException(e);
								}

								adHocAcls.addElement(aAclEntry);
							}
						}

						// Pending entries are cleared once turned into entries, so a later insert
						// event does not add them again.
						entrySet.setPendingPositiveEntries(null);
					}
				}
				if (!adHocAcls.isEmpty()) {
					PersistenceServerHelper.manager.insert(adHocAcls);
				}

				// When no security labels are configured, label handling is skipped entirely.
				if (SecurityLabels.numberOfLabels != 0) {
					Set objs = null;

					for (Iterator iter = target.persistableIterator(
							SecurityLabeled.class, true); iter.hasNext();) {
						SecurityLabeled aSecurityLabeled = (SecurityLabeled) iter
								.next();

						if (isDbgTrace) {
							StandardAccessControlManager.EVENT_LOGGER
									.trace("   SecurityLabeled event target = "
											+ aSecurityLabeled);
						}

						SecurityLabels slabels = aSecurityLabeled
								.getSecurityLabels();
						if (slabels != null) {
							// Only Foldered objects with a pending, non-null label change are
							// queued for the commit listener. Object identifiers go into a set, so
							// duplicates collapse. The set is created lazily, and the listener is
							// registered only if at least one object qualifies.
							if ((slabels.isChangePending())
									&& ((aSecurityLabeled instanceof Foldered))
									&& (slabels.getInternalValue() != null)) {
								if (objs == null) {
									objs = new HashSet(target.size());
								}
								objs.add(PersistenceHelper
										.getObjectIdentifier((Persistable) aSecurityLabeled));
							}
							// Every non-null label set is deflated after insert, whether or not
							// the object was queued. The update path calls reset instead.
							slabels.deflate();
						}
					}

					if (objs != null) {
						if (isDbg) {
							StandardAccessControlManager.EVENT_LOGGER
									.debug("   number of Foldered objects with modified and non-null security labels = "
											+ objs.size());
						}
						StandardAccessControlManager.this
								.addModifySecurityLabelsCommitListener(objs);
					}
				}
			} else if (type.equals("UPDATE")) {
				WTCollection target = (WTCollection) ((PersistenceManagerEvent) anEvent)
						.getEventTarget();

				// Updates are looked at only when labels are configured and the batch holds
				// labeled objects.
				if ((SecurityLabels.numberOfLabels == 0)
						|| (!target.containsInstance(SecurityLabeled.class))) {
					return;
				}

				boolean isDbgTrace = StandardAccessControlManager.EVENT_LOGGER
						.isTraceEnabled();

				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}

				Set objs = null;

				for (Iterator iter = target.persistableIterator(
						SecurityLabeled.class, true); iter.hasNext();) {
					SecurityLabeled aSecurityLabeled = (SecurityLabeled) iter
							.next();

					if (isDbgTrace) {
						StandardAccessControlManager.EVENT_LOGGER
								.trace("   SecurityLabeled event target = "
										+ aSecurityLabeled);
					}

					SecurityLabels slabels = aSecurityLabeled
							.getSecurityLabels();
					if (slabels != null) {
						if ((slabels.isChangePending())
								&& ((aSecurityLabeled instanceof Foldered))
								&& (slabels.getInternalValue() != null)) {
							if (objs == null) {
								objs = new HashSet(target.size());
							}
							objs.add(PersistenceHelper
									.getObjectIdentifier((Persistable) aSecurityLabeled));
						}
						slabels.reset();
					}
				}

				if (objs != null) {
					if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
						StandardAccessControlManager.EVENT_LOGGER
								.debug("   number of Foldered objects with modified and non-null security labels = "
										+ objs.size());
					}
					StandardAccessControlManager.this
							.addModifySecurityLabelsCommitListener(objs);
				}
			} else if (type.equals("REMOVE")) {
				WTCollection target = (WTCollection) ((PersistenceManagerEvent) anEvent)
						.getEventTarget();
				if (!target.containsInstance(WTPrincipal.class)) {
					return;
				}
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				// Only the principals in the batch are passed on, not the other removed objects.
				StandardAccessControlManager.this
						.checkForDeletedPrincipalReferences(target
								.subCollection(WTPrincipal.class));
			} else if (type.equals("CREATE_CONTEXT_TEAM_GROUP")) {
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				ContainerTeamServiceEvent contTeamEvent = (ContainerTeamServiceEvent) ve;

				WTKeyedMap targets = contTeamEvent.getTargets();
				Set targetEntries = targets.entrySet();
				Iterator iter = targetEntries.iterator();

				// Role lookup and policy ACL deletion run with access enforcement off. The prior
				// setting is restored in the finally block.
				boolean resetAccess = SessionServerHelper.manager
						.setAccessEnforced(false);
				try {
					// The first key of the targets map is taken as the context container. The map
					// must hold at least one entry, or this index fails.
					Object key = targets.keySet().toArray()[0];
					WTContainerRef cRef = (WTContainerRef) key;

					Set groupRoles = OrganizationServicesHelper.manager
							.findRolePrincipalsRepresentingGroupInContext(cRef,
									contTeamEvent.getContextGroup());
					if (groupRoles.size() > 0) {
						long start = System.currentTimeMillis();

						// The iterator was created over the target entries before enforcement was
						// switched off, and it is consumed here.
						Set domains = StandardAccessControlManager.this
								.getDomainsUsingRolePrincipals(iter, groupRoles);

						if (domains.size() > 0) {
							StandardAccessControlManager.this
									.deletePolicyAcls(domains);
						}

						if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
							// Elapsed time is whole seconds by integer division. For example, 2500
							// ms is logged as 2.
							long wait = (System.currentTimeMillis() - start) / 1000L;
							StandardAccessControlManager.EVENT_LOGGER
									.debug("Deleted policy ACLs for "
											+ domains.size()
											+ " domains, completed in "
											+ String.valueOf(wait) + " seconds");
						}
					}
				} finally {
					SessionServerHelper.manager.setAccessEnforced(resetAccess);
				}
			} else if (type.equals("POST_CHECKIN")) {
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				// For this type, the event is cast to a work-in-progress event. Its target map is
				// checked for label changes.
				WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent) anEvent;
				WTValuedMap targetMap = wipEvent.getTargetMap();
				StandardAccessControlManager.this
						.checkForSecurityLabelChanges(targetMap);
			} else if (type.equals("POST_SB_CHECKIN_EVENT")) {
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				SandboxServiceCheckinEvent sbEvent = (SandboxServiceCheckinEvent) anEvent;
				// Sandbox check-ins supply a map from original copy to checked-in copy. That map
				// is checked the same way as a check-in target map.
				WTValuedMap targetMap = sbEvent
						.getOriginalCopyToCheckedInCopyMap();
				StandardAccessControlManager.this
						.checkForSecurityLabelChanges(targetMap);
			}
			StandardAccessControlManager.EVENT_LOGGER
					.debug("<= Access Control EventListener - OUT");
		}
	}

	/**
	 * Simple <code>TransactionCommitListener</code> used to determine when a
	 * NotAuthorized exception gets thrown and the transaction is committed anyway.
	 */
	private class NotAuthorizedCommitListener implements TransactionCommitListener {

		@Override
		public void notifyCommit() {
			// Everything below runs only at trace level. Otherwise a commit costs one level check.
			if (!AUTHORIZATION_LOGGER.isTraceEnabled())
				return;
			try {
				// The key is present only if addNotAuthorizedCommitListener ran in this
				// transaction.
				Boolean o = (Boolean) Transaction.getGlobalMap().get(NOT_AUTHORIZED_COMMIT_LISTENER_KEY);
				if (o != null) {
					AUTHORIZATION_LOGGER.trace("NotAuthorizedException thrown and transaction committed.");
					// The dumped stack is the commit path, not the place where the NotAuthorized
					// exception was thrown.
					Thread.dumpStack();
				}
			} catch (WTException we) {
				AUTHORIZATION_LOGGER.trace("NotAuthorizedCommitListener: Unable to get global transaction map.");
			}
		}

		@Override
		public void notifyRollback() {
		}

		@Override
		public void finishTransaction() throws WTException {
		}

		@Override
		public void beforeCompletion() throws WTException {
		}
	}

	/**
	 * Simple <code>TransactionCommitListener</code> used to find objects in
	 * personal folders whose security label values restrict the owner's access to
	 * them; such objects cause an <code>OwnerLosingAccessException</code>.
	 */
	private class ModifySecurityLabelsCommitListener implements TransactionCommitListener {

		@Override
		public void notifyCommit() {
		}

		@Override
		public void notifyRollback() {
		}

		@Override
		public void finishTransaction() throws WTException {
		}

		@Override
		public void beforeCompletion() throws WTException {
			long timeStart = System.currentTimeMillis();

			// Get the set of ids of objects about to lose access to certain users in the transaction
			Map globalMap = Transaction.getGlobalMap();
			// The set exists whenever this listener was registered, because
			// addModifySecurityLabelsCommitListener stores it in the global map at the same time.
			// It is copied into a WTHashSet so that its ids can be grouped by class with
			// classIterator and subCollection.
			Set<ObjectIdentifier> pendingIdsClasses = (Set<ObjectIdentifier>) globalMap.get(MODIFY_SECURITY_LABELS_COMMIT_LISTENER_KEY);
			WTHashSet pendingIdsClassesCopy = new WTHashSet(WTHashSet.getInitialCapacity(pendingIdsClasses.size()));
				pendingIdsClassesCopy.addAll(pendingIdsClasses);

			CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();
			try {
				// UNION_ALL keeps every row. Because each component is limited to one exact class
				// and that class's ids, the components do not overlap.
				compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
			} catch (WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}

			// Create and fill in a QuerySpec for each class of pending id.
			Iterator classIterator = pendingIdsClassesCopy.classIterator();
			while (classIterator.hasNext()) {
				Class clazz = (Class)classIterator.next();
				QuerySpec querySpec = new QuerySpec();
				int classPosition = querySpec.appendClassList(clazz, false);
				int cabinetPosition = querySpec.appendClassList(Cabinet.class, false);

				// Select the object's classname from the class corresponding to the object's id in the where criteria below
				querySpec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.classname",
						querySpec.getFromClause().getAliasAt(classPosition)),
						new int [] {classPosition}, false);

				// Select the object's id from the class corresponding to the object's id in the where criteria below
				querySpec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.id",
						querySpec.getFromClause().getAliasAt(classPosition)),
						new int [] {classPosition}, false);

				// Exclude subclasses; each class is queried separately.
				try {
					// Each class in the set gets its own component query, so including subclasses
					// here would return a subclass's rows a second time from that subclass's own
					// component.
					querySpec.setDescendantsIncluded(false, classPosition);
				} catch (WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}

				// select the ownership cabinet key
				querySpec.appendSelect(new ClassAttribute(Cabinet.class, "ownership.owner.key.classname", querySpec.getFromClause().getAliasAt(cabinetPosition)),
						new int [] {cabinetPosition}, false);
				querySpec.appendSelect(new ClassAttribute(Cabinet.class, "ownership.owner.key.id", querySpec.getFromClause().getAliasAt(cabinetPosition)),
						new int [] {cabinetPosition}, false);

				// select the objects with the given ids
				querySpec.appendWhere(new SearchCondition(clazz, "thePersistInfo.theObjectIdentifier.id",
						pendingIdsClassesCopy.subCollection(clazz, true).toIdArray()), 
					new int[] {classPosition});
				querySpec.appendAnd();

				// and in personal folders
				querySpec.appendWhere(new SearchCondition(new ClassAttribute(Cabinet.class, "thePersistInfo.theObjectIdentifier.id"), 
						"=", 
						new ClassAttribute(clazz, "folderingInfo.cabinet.key.id")),
						new int [] {cabinetPosition, classPosition});
				querySpec.appendAnd();
				querySpec.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "TRUE"), new int[] {cabinetPosition});

				// add the current class's query spec to the set of query specs
				compoundQuerySpec.addComponent(querySpec);
			}

			// These results map object IDs to owner IDs
			WTValuedHashMap resultsMap = new WTValuedHashMap();

			// Each result row pairs a pending object in a personal cabinet with that cabinet's
			// owner. Objects outside personal cabinets produce no row and are never checked.
			PersistenceServerHelper.manager.query(compoundQuerySpec, resultsMap);
			if (resultsMap.size() > 0) {
				Object[] securityLabelValueToTranslate = null;
				WTHashSet objectIdsAboutToLoseAccess = new WTHashSet();

				WTSet objectIds = resultsMap.wtKeySet();
				// Inflate the objects and owners with access enforcement turned off
                boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
				// Enforcement is turned off so that inflating objects and owners cannot fail on
				// the current user's own access rights. The finally block restores the old setting
				// even if inflation throws.
				try {
					objectIds.inflate();
					resultsMap.wtValues().inflate();
				}
				finally {
					// Reset access enforce
                    SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
                }

				// Get the owner of each object and the object's name, and see if the "new" access
				// values to which the object will be set should not be allowed given the ownership.
				Iterator iterator = objectIds.persistableIterator();
				while (iterator.hasNext()) {
					Persistable object = (Persistable)iterator.next();

					// Private working copies are not reported
					boolean objectIsWorkingCopy = false;
					if (object instanceof Workable)
						objectIsWorkingCopy = WorkInProgressHelper.isPrivateWorkingCopy((Workable)object);
					
					// Check to see if the object will be conflicting with the owner of the object
					WTPrincipal owner = (WTPrincipal)resultsMap.getPersistable(object);
					// A null result means the owner keeps access. Otherwise index 0 holds the
					// label name and index 1 holds the restricting value, as read below.
					Object[] restriction = getRestrictedBySecurityLabel(owner, (SecurityLabeled)object);
					// Private working copies are still evaluated but are never reported or added
					// to the exception.
					if (restriction != null && !objectIsWorkingCopy) {
						String securityLabel = (String)restriction[0];
						SecurityLabel label = slConfig.getSecurityLabels().get(securityLabel);
						LocalizableMessage securityLabelLM = TypedUtility.getLocalizableMessage(label.getSecurityLabelAttributeTypeId());
						Object securityLabelValueLM = null;
							
						// Custom label values are reported as stored. Other values are converted
						// to the enumerated type from the label's resource class.
						if (label.isCustomLabel())
							securityLabelValueLM = restriction[1];
						else
							securityLabelValueLM = EnumeratedTypeUtil.toEnumeratedType(label.getSecurityLabelValueResourceClass(), 
									(String)restriction[1]);

						if (SECURITY_LABELS_LOGGER.isEnabledFor(Level.ERROR)) {
							Object secLabelLocaleIndep = null;
							// Locale.US gives the same log text whatever the server or user
							// locale.
							if (securityLabelValueLM instanceof LocalizableMessage) {
								secLabelLocaleIndep = ((LocalizableMessage)securityLabelValueLM).getLocalizedMessage(Locale.US);
							}
							else {
								secLabelLocaleIndep = (String)securityLabelValueLM;
							}
							SECURITY_LABELS_LOGGER.error("A security label value could not be set for " + AccessControlUtilities.getObjectString(object) + " in a personal folder owned by user " + owner.getName() + " (" + PersistenceHelper.getObjectIdentifier(owner) + ") because the value \"" + 
								secLabelLocaleIndep + "\" for \"" + securityLabelLM.getLocalizedMessage(Locale.US) + "\" would restrict the user's access rights.");
						}

						if (SECURITY_LABELS_LOGGER.isDebugEnabled()) {
							long timeFinished = System.currentTimeMillis();
							long runtime = timeFinished - timeStart;
							SECURITY_LABELS_LOGGER.debug("Time spent checking for loss of access to objects in a personal folder = " + String.valueOf(runtime) + " ms");
						}

						// The message arguments are overwritten for each restricted object, so the
						// exception text names the label and value of the last one found. Every
						// restricted object is still collected.
						securityLabelValueToTranslate = new Object[] {securityLabelLM, securityLabelValueLM};
						objectIdsAboutToLoseAccess.add(object);
					}
				}

				if (!objectIdsAboutToLoseAccess.isEmpty()) {
					OwnerLosingAccessException av = new OwnerLosingAccessException(null, "wt.access.accessResource", accessResource.SECURITY_LABELS_RESTRICT_OWNER_ACCESS, securityLabelValueToTranslate);
					// Deflating the set leaves the exception holding references rather than
					// inflated objects.
					objectIdsAboutToLoseAccess.deflate();
					// The exception carries every restricted object, not just the one named in its
					// message.
					av.setObjectIdentifiers(objectIdsAboutToLoseAccess);
					throw av;
				}
			}

			if (SECURITY_LABELS_LOGGER.isDebugEnabled()) {
				long timeFinished = System.currentTimeMillis();
				long runtime = timeFinished - timeStart;
				SECURITY_LABELS_LOGGER.debug("Time spent checking for loss of access to objects in a personal folder = " + String.valueOf(runtime) + " ms");
			}
		}
	}

	/* (non-Javadoc)
	 * @see wt.services.StandardManager#performStartupProcess()
	 */
	@Override
	protected void performStartupProcess() throws ManagerException {

		// Load the security labels configuration
        SessionContext sessionContext = SessionContext.newContext();
		try {
			slConfig = new SecurityLabelsConfiguration();
			slConfig.loadSecurityLabelsConfigurationFile();
			securityLabelsEnabled = SecurityLabelsHelper.isSecurityLabelFeatureEnabled();
			if (securityLabelsEnabled) {
				// Agreements are enabled only if labels are enabled, an agreement configuration
				// exists, and that configuration is enabled. A missing configuration counts as
				// disabled.
				agreementsEnabled = slConfig.getAgreementConfiguration() != null ?
					slConfig.getAgreementConfiguration().isEnabled() : false;
			}
			else {
				agreementsEnabled = false;
			}
		} catch (WTException wte) {
			throw new ManagerException(this, wte);
		}
		finally {
			// This restores the caller's session context, which was saved before newContext
			// replaced it, whether or not loading succeeds.
			SessionContext.setContext(sessionContext);
		}
		// This flag is set only after the configuration loads without an exception.
		securityLabelsLoadComplete = true;
		
        // Mark the access control configuration as complete
		AttributeMapInfo.setAccessControlConfigurationComplete();
		
		// These static SecurityLabels fields are shared by all users. numberOfLabels also decides
		// below whether the check-in listeners are registered.
		SecurityLabels.definedLabelsToValues = slConfig.getSecurityLabelsAndValues();
		SecurityLabels.numberOfLabels = SecurityLabels.definedLabelsToValues.size();
		if (enforce) {
			// Labels are defined in the configuration but the feature is off, so they are not in
			// force even though enforcement is on.
			if (!securityLabelsEnabled && (SecurityLabels.numberOfLabels != 0)) {
				REPORT_LOGGER.warn("ACCESS CONTROL MANAGER STARTED, enforce is true, security labels enabled is false");
			}
			else {
				REPORT_LOGGER.info("ACCESS CONTROL MANAGER STARTED, enforce is true");
			}
		} else {
			REPORT_LOGGER.warn("ACCESS CONTROL MANAGER STARTED, enforce is false");
		}


		Map customLabels = slConfig.getCustomSecurityLabels();
		Set<String> customLabelNames = customLabels.keySet();

		if (!customLabelNames.isEmpty()) {
			// The field is null rather than an empty set when no custom labels exist, so readers
			// must check for null.
			SecurityLabels.customLabels = customLabelNames;
		} else {
			SecurityLabels.customLabels = null;
		}


		// Verify and populate non-transient data for labels -- initial values, nonedit status
		SecurityLabels.initialLabelsToValues = new HashMap<>(SecurityLabels.numberOfLabels);
		if (!customLabelNames.isEmpty()) {
			// The external-values map exists only when custom labels exist. Otherwise it is null.
			SecurityLabels.initialLabelsToExternalValues = new HashMap<>(SecurityLabels.numberOfLabels);
		} else {
			SecurityLabels.initialLabelsToExternalValues = null;
		}

		for (String label : SecurityLabels.definedLabelsToValues.keySet()) {
			// The string "NULL" is the sentinel for an unset label value. It is not one of the
			// configured values.
			SecurityLabels.initialLabelsToValues.put(label, "NULL"); // All labels have an initial value of NULL
			if (SecurityLabels.initialLabelsToExternalValues != null) {
				// Custom labels start with an empty external value. All other labels use the
				// "NULL" sentinel.
				String initialValue = customLabelNames.contains(label) ? "" : "NULL";
				SecurityLabels.initialLabelsToExternalValues.put(label, initialValue);
			}
		}
		// Always set nonedit status to false by default
		SecurityLabels.nonEditableStatus = new HashMap<>(SecurityLabels.numberOfLabels);
		for (String label : SecurityLabels.definedLabelsToValues.keySet()) {
			SecurityLabels.nonEditableStatus.put(label, Boolean.FALSE);
		}

		// Populate custom values translation information
		Set<String> currentLabels = customLabels.keySet();
		for (String label : currentLabels) {
			CustomSecurityLabelValueTranslator translator = null;
			try {
				translator = slConfig.getTranslatorClass(label);
			} catch (WTInvalidParameterException wpe) {
				throw new ManagerException(this, wpe);
			}
			if (translator != null) {
				// The translator map is created only when the first translator is found.
				if (SecurityLabels.customLabelToTranslatorMap == null)
					SecurityLabels.customLabelToTranslatorMap = new HashMap<>(customLabels.size());
				SecurityLabels.customLabelToTranslatorMap.put(label, translator);
			}
		}

		// If info-level messages are enabled, log the configured security labels, their values,
		// and the class names of their translators and evaluators.
		if (SECURITY_LABELS_LOGGER.isInfoEnabled()) {
			SECURITY_LABELS_LOGGER.info("Agreements enabled = " + agreementsEnabled);
			StringBuilder builder = new StringBuilder("Configured security labels: ");
			if (SecurityLabels.definedLabelsToValues.isEmpty()) {
				builder.append("None");
			}
			else {
                // Enforcement is off while unrestricted principals and their DNs are resolved for
                // logging. The finally block restores it.
                boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
							try {
					for (Iterator<Map.Entry<String, Set<String>>> i = SecurityLabels.definedLabelsToValues
							.entrySet().iterator(); i.hasNext();) {
						Map.Entry<String, Set<String>> entry = i.next();
						String label = entry.getKey();
						builder.append("\nLabel name: " + label);
						if (SecurityLabelsHelper.isCustomLabel(label)) {
							try {
								builder.append(", translator class = ");
								CustomSecurityLabelValueTranslator translator = slConfig
										.getTranslatorClass(label);
								builder.append(translator == null ? "null" : translator.getClass().getName());
							} catch (WTInvalidParameterException wpe) {
								throw new ManagerException(this, wpe);
							}
						}
						builder.append("\nLabel values:");
						Set<String> values = entry.getValue();
						for (String value : values) {
							// The special string used to indicate a null value is not part of the user-specified security label values;
							// therefore, this line is excluded from the log.
							if (value
									.equals("NULL")) {
								continue;
							}
							builder.append("\n    " + value);
							builder.append(", unrestricted principal = ");
							String dn = null;
							try {
								WTPrincipalReference unrestrictedPrincipal = slConfig.getUnrestrictedPrincipal(label, value);
								// The ALL reference is printed as is, without resolving a DN.
								if (unrestrictedPrincipal != null && !unrestrictedPrincipal.equals(WTPrincipalReference.ALL)) {
									unrestrictedPrincipal = WTPrincipalReference.newWTPrincipalReference(unrestrictedPrincipal);
									dn = unrestrictedPrincipal
											.getDn();
								}
								// Output is "dn (reference)" when a DN was found, otherwise just
								// the reference.
								builder.append((dn == null) ? unrestrictedPrincipal : dn
										+ " (" + unrestrictedPrincipal + ")");
								builder.append(", evaluator class = ");
								UnrestrictedPrincipalEvaluator evaluator = slConfig
										.getEvaluatorClass(label, value);
								builder.append((evaluator == null) ? "null" : evaluator
										.getClass().getName());
							} catch (WTException wte) {
								throw new ManagerException(this, wte);
							}
						}
					}
				} finally {
                    SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
				}
			}
			SECURITY_LABELS_LOGGER.info(builder.toString());
		}

		// Persistence, check-in and team group events
		MultiEventListener listenForAddedUsers = new MultiEventListener(CLASSNAME);
        this.getManagerService().addEventListener(listenForAddedUsers, PersistenceManagerEvent.generateEventKey("PRE_INSERT"));
        this.getManagerService().addEventListener(listenForAddedUsers, PersistenceManagerEvent.generateEventKey("INSERT"));
		this.getManagerService().addEventListener(listenForAddedUsers, PersistenceManagerEvent.generateEventKey("REMOVE"));
		this.getManagerService().addEventListener(listenForAddedUsers, PersistenceManagerEvent.generateEventKey("UPDATE"));
	
		// Check-in events are listened for only when at least one security label is configured at
		// startup.
		if (SecurityLabels.numberOfLabels > 0) {
			this.getManagerService().addEventListener(listenForAddedUsers, WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));
			this.getManagerService().addEventListener(listenForAddedUsers, SandboxServiceCheckinEvent.generateEventKey("POST_SB_CHECKIN_EVENT"));
		}
		// When a container team creates a new team group.
		this.getManagerService().addEventListener(listenForAddedUsers, ContainerTeamServiceEvent.generateEventKey("CREATE_CONTEXT_TEAM_GROUP"));

		// Events when the administrative domain changes and when objects are deleted
		EventListener adminDomain = new EventListener(CLASSNAME);
		this.getManagerService().addEventListener(adminDomain, AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));

		TypeModificationEventListener typeModification = new TypeModificationEventListener(CLASSNAME);
		this.getManagerService().addEventListener(typeModification, TypeModificationEvent.generateEventKey(TypeModificationEvent.EVENT_TYPES.PRE_DELETE_TYPE.name()));
		this.getManagerService().addEventListener(typeModification, TypeModificationEvent.generateEventKey(TypeModificationEvent.EVENT_TYPES.PRE_RENAME_TYPE.name()));

		// The same listener instance handles both domain changes and deletions.
		this.getManagerService().addEventListener(adminDomain, PersistenceManagerEvent.generateEventKey("POST_DELETE"));

		// Enable profiling for access permission computation
		ProfilerServerHelper.regProfilingOperation( permissionsProfilingKey, new ProfilingListener() {
			@Override
			public void setEnabled( boolean enabled) {
				// The profiler toggles these flags at run time. Evaluation code reads them to
				// decide whether to profile.
				permissionsProfilingEnabled = enabled;
			}
		});		
		ProfilerServerHelper.regProfilingOperation( statusProfilingKey, new ProfilingListener() {
			@Override
			public void setEnabled( boolean enabled) {
				statusProfilingEnabled = enabled;
			}
		});		
	}


	/* (non-Javadoc)
	 * @see wt.services.Manager#registerEvents(wt.services.ManagerService)
	 */
	@Override
	public void registerEvents(ManagerService managerService) {
		// These event branches are declared so that NOT_AUTHORIZED and MODIFY_SECURITY_LABELS
		// events can be emitted and listened for.
		managerService.addEventBranch(AccessControlEvent.generateEventKey("NOT_AUTHORIZED"),
			AccessControlEvent.class.getName(), "NOT_AUTHORIZED");
		managerService.addEventBranch(AccessControlEvent.generateEventKey("MODIFY_SECURITY_LABELS"),
			AccessControlEvent.class.getName(), "MODIFY_SECURITY_LABELS");
	}

	/**
	 * Adds object identifiers to the transaction's set of objects whose
	 * security labels are being modified and, on first use in the
	 * transaction, registers a <code>TransactionCommitListener</code>
	 * used to verify that security labels being imprinted on objects
	 * aren't restricting a user's access rights.
	 */
	private void addModifySecurityLabelsCommitListener(Set<ObjectIdentifier> oids) throws WTException {
		Map globalMap = Transaction.getGlobalMap();
		Set<ObjectIdentifier> pendingIds = (Set<ObjectIdentifier>)globalMap.get(MODIFY_SECURITY_LABELS_COMMIT_LISTENER_KEY);
		// The first call in a transaction registers the listener and creates the set. Later calls
		// only add ids, so one listener per transaction checks the accumulated ids at completion.
		// Duplicate ids collapse in the set.
		if (pendingIds == null) {
			Transaction.addTransactionListener(new ModifySecurityLabelsCommitListener());
			// The initial capacity is sized to the first batch only. The set grows as later
			// batches arrive.
			pendingIds = new HashSet<ObjectIdentifier>(oids.size());
			globalMap.put(MODIFY_SECURITY_LABELS_COMMIT_LISTENER_KEY, pendingIds);
		}
		pendingIds.addAll(oids);
	}
	
	/**
	 * Adds an <code>NotAuthorizedCommitListener</code>.
	 */
	private void addNotAuthorizedCommitListener() throws WTException {
		// Without an active transaction there is no global map to mark, so only the stack is
		// dumped and no listener is added.
		if (!PersistentObjectManager.getPom().isTransactionActive()) {
			// no active transaction to attach the commit listener to
			Thread.dumpStack();
			return;
		}		
		Map globalMap = Transaction.getGlobalMap();
		Boolean oldValue = (Boolean)globalMap.get(NOT_AUTHORIZED_COMMIT_LISTENER_KEY);
		// The Boolean marks that the listener is already registered for this transaction, so
		// repeated calls add only one.
		if (oldValue == null) {
			Transaction.addTransactionListener(new NotAuthorizedCommitListener());
			oldValue = Boolean.TRUE;
			globalMap.put(NOT_AUTHORIZED_COMMIT_LISTENER_KEY, oldValue);
		}
	}

    /**
     * Service Event Listener class, specific to this implementation
     */
    class TypeModificationEventListener extends ServiceEventListenerAdapter
    {
        /**
         * Constructor
         *
         * @param service - name of the service being listened to
         */
        public TypeModificationEventListener(String service)
        {
            super(service);
        }

        /**
         * Handles TypeModificationEvent event passed to it
         *
         * @param theEvent The event to listen to - needs to be of type TypeModificationEvent if processing is to take place
         *
         * @throws WTException - if the type change is not allowed, this exception will contain that information.
         */
        @Override
        public void notifyVetoableEvent(Object theEvent) throws WTException
        {
            // Events that are not keyed are ignored. The KeyedEvent cast is used only for the
            // debug log.
            if (!(theEvent instanceof KeyedEvent))
            {
                return;
            }

            KeyedEvent event = (KeyedEvent) theEvent;

            if (theEvent instanceof TypeModificationEvent)
            {
                TypeModificationEvent tEvent = (TypeModificationEvent) theEvent;

                if (EVENT_LOGGER.isDebugEnabled())
                {
                    EVENT_LOGGER.debug("TypeModification Event Listener: " + theEvent + ", type=" + tEvent.getEventType() + ", event target = " + event.getEventTarget());
                }
                if (!tEvent.isTargetAType())
                {
                    // This is for something other than a type.  Will not be supported
                    //
                    return;
                }

                String eventType = tEvent.getEventType();

                // Only pre-delete and pre-rename events are checked.
                if (TypeModificationEvent.EVENT_TYPES.PRE_DELETE_TYPE.name().equals(eventType) || TypeModificationEvent.EVENT_TYPES.PRE_RENAME_TYPE.name().equals(eventType))
                {
                    // Reject deleting or renaming a type that is used for Security Label agreements
                    //
                    Map target = (Map) tEvent.getEventTarget();
                    String theTypename = null;
                    // A delete carries the type's name under TYPE_NAME. A rename carries the name
                    // still in use under OLD_TYPE_NAME.
                    if (TypeModificationEvent.EVENT_TYPES.PRE_DELETE_TYPE.name().equals(eventType))
                    {
                        theTypename = (String) target.get(TypeModificationEvent.EVENT_DATA_KEYS.TYPE_NAME);
                    }
                    else if (TypeModificationEvent.EVENT_TYPES.PRE_RENAME_TYPE.name().equals(eventType))
                    {
                        theTypename = (String) target.get(TypeModificationEvent.EVENT_DATA_KEYS.OLD_TYPE_NAME);
                    }

                    // Without a factory the type cannot be checked, so the change is refused
                    // rather than allowed.
                    if(IDENTIFIER_FACTORY == null)
                    {
                        EVENT_LOGGER.error("TypeModification Event Listener: Unable to get an IdentifierFactory to find the TypeIdentifier for type named: " + theTypename);
                        throw new WTException("Can't get an IdentifierFactory to identify the type being modified: "+theTypename);
                    }
                    else
                    {
                        Identifier identifier = null;
                        // A failed lookup leaves identifier null, which reaches the warning branch
                        // below and lets the change proceed.
                        try
                        {
                            identifier = IDENTIFIER_FACTORY.get(theTypename);
                        }
                        catch (Exception e)
                        {
                            if(EVENT_LOGGER.isDebugEnabled())
                            {
                                EVENT_LOGGER.debug("Exception occurred while getting the TypeIdentifier for the type name: " + theTypename + ".  The exception is: " + e);
                            }
                        }

                        if (identifier instanceof TypeIdentifier)
                        {
                            // See if the typename is a TypeIdentifier and if it is one of the Security Labels or not
                            //
                            TypeIdentifier typeId = (TypeIdentifier) identifier;
                            String name = typeId.getTypename();
                            if (EVENT_LOGGER.isDebugEnabled())
                            {
                                EVENT_LOGGER.debug("TypeModification Event Listener: Affected type " + theTypename + " is identified as type named: " + name);
                            }

                            // This uses the outer instance's configuration, so it needs the
                            // enclosing manager's slConfig to be set.
                            if (slConfig.isTypeUsedForAgreements(typeId))
                            {
                                // Try to get a displayable name
                                //
                                try
                                {
                                    // The localized name is used only when it is non-empty.
                                    // Otherwise the message shows the internal type name.
                                    String localizedName = TypedUtility.getLocalizedTypeName(typeId, SessionHelper.getLocale());
                                    if (localizedName != null && !localizedName.isEmpty())
                                    {
                                        name = localizedName;
                                    }
                                }
                                catch (WTException e)
                                {
                                    if (EVENT_LOGGER.isDebugEnabled())
                                    {
                                        EVENT_LOGGER.debug("Exception caught while trying to get name for type: " + typeId + ", exception is: " + e);
                                    }
                                }

                                // If we got this far, stop the delete or rename and throw an exception
                                //
                                Object[] args = new Object[]
                                {
                                    name
                                };

                                // Reject deleting the type
                                //
                                if (TypeModificationEvent.EVENT_TYPES.PRE_DELETE_TYPE.name().equals(eventType))
                                {
                                    // The display name is the single message argument for both the
                                    // delete and the rename message.
                                    throw new CorrectableException("wt.access.accessResource", accessResource.CANNOT_DELETE_SL_RELATED_TYPE, args);
                                }

                                // Reject renaming of the type
                                //
                                if (TypeModificationEvent.EVENT_TYPES.PRE_RENAME_TYPE.name().equals(eventType))
                                {
                                    throw new CorrectableException("wt.access.accessResource", accessResource.CANNOT_RENAME_SL_RELATED_TYPE, args);
                                }
                            }
                        }
                        else
                        {
                            // Unknown type, so output a warning, and move on
                            //
                            if (EVENT_LOGGER.isEnabledFor(Level.WARN))
                            {
                                EVENT_LOGGER.warn("TypeModification Event Listener:  Unable to get a TypeIdentifier for type named: " + theTypename + ". Ignoring the problem, and allowing the change.");
                            }
                        }
                    }
                }
            }

            // This is logged for every event reaching this point, including those that were not
            // checked.
            EVENT_LOGGER.debug("TypeModification EventListener - OUT");
        }

    }   // end of CLASS:  TypeModificationEventListener

	//-----------------------------
	//   AddPermissions methods
	//-----------------------------

    private AdHocControlled addPermissions(AdHocControlled controlled,
									      WTPrincipalReference principal,
									      Collection permissions,
									      String owner) throws WTException {
	    // Adds ad hoc permissions for one principal and owner to a single object. Persistent
	    // objects get a stored entry created or widened. Non-persistent objects get a pending
	    // entry on their in-memory entry set. Permissions are only added, never removed.
	    if (controlled == null) {
            Object[] obj = {"obj"};
	        throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, obj);
	    }
	    if (principal == null) {
            Object[] obj = {"principal_ref"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, obj);
        }
	    // The owner pseudo user, the ALL pseudo group and role principals are rejected. Role
	    // principals are recognised by the class name of their object id.
	    if (principal.equals(WTPrincipalReference.OWNER) ||
	        principal.equals(WTPrincipalReference.ALL) ||
	        principal.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
            API_PARAMETERS_LOGGER.error("addPermissions: \"principal_ref\" cannot be a dynamic role, " +
                                        "the pseudo user \"OWNER\" or pseudo group \"ALL\"");
            Object[] obj = new Object[]{"principal_ref", principal};
	        throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, obj);
	    }
        // Reject a disabled principal
        if (principal.isDisabled()) {
            Object[] obj = new Object[] { "principal_ref", principal };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, obj);
        }
	    // The display set is built only when tracing is enabled. A passed AccessPermissionSet is
	    // used directly.
	    if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            AccessPermissionSet display;
            if (permissions instanceof AccessPermissionSet) {
                display = (AccessPermissionSet) permissions;
            } else {
                long permission_mask = AccessPermission.getPermissionMask( permissions );
                display = new AccessPermissionSet( permission_mask );
            }
            API_PARAMETERS_LOGGER.trace("addPermissions: " + IdentityFactory.getDisplayIdentity(controlled) +
                                        ", " + principal +
                                        ", " + display.getDisplay() +
                                        ", " + owner);
	    }
	    long permission_mask = AccessPermission.getPermissionMask( permissions );
	    // A mask of -1L (every bit set) is kept as given. Any other mask is narrowed to the
	    // permissions that apply to this object; for example, a request of 0b0111 against an
	    // applicable 0b0101 leaves 0b0101.
	    if (permission_mask != -1L) {
	        long applicable_permissions_mask = getApplicablePermissionsMask( controlled );
	        permission_mask &= applicable_permissions_mask;
	    }
	    // Reached when nothing requested applies to the object. It returns before the change
	    // check, any write or any summary event.
	    if (permission_mask == 0) {
	        // Nothing to add
	        return controlled;
	    }

        // This runs with the narrowed mask, after the empty case has returned.
        checkChangePermissions( controlled, permission_mask );

	    AclEntrySet entry_set = controlled.getEntrySet();

	    // When VALIDATE_TRANSACTION is set, a change to a persistent object requires an active
	    // transaction. Non-persistent objects change only in memory and skip this check.
	    if (PersistenceHelper.isPersistent(controlled)) {
	        if (VALIDATE_TRANSACTION) {
	            if (PersistentObjectManager.getPom().isTransactionActive() == false) {
                    Object[] obj = {"addPermissions"};
	                throw new WTException(null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, obj);
	            }
            }
            // There is at most one entry per object, principal and owner. An existing one is
            // widened rather than duplicated.
            WTAclEntry ad_hoc = getAdHocEntry(controlled, principal, owner);
            if (ad_hoc == null) {
                ad_hoc = WTAclEntry.newWTAclEntry();
                try {
                    ad_hoc.setOwner(owner);
                    ad_hoc.setPrincipalReference(principal);
	                ad_hoc.setPermissionMask(permission_mask);
	                ad_hoc.setAcl( controlled );
                } catch (WTPropertyVetoException pve) {
                    throw new WTException(pve);
                }
                try {
                    // On a uniqueness failure the entry is printed to standard output and the
                    // original exception is rethrown.
                    PersistenceServerHelper.manager.insert(ad_hoc);
                } catch (UniquenessException ue) {
                    System.out.println("addPermissions: UniquenessException, principal = " + principal + ", owner = " + owner);
                    System.out.println("addPermissions: Entry for " + ad_hoc.getAclReference());
                    System.out.println(ad_hoc.toString());
                    throw ue;
                }
            } else {
                // Only an exact match skips the write. An existing mask that already covers the
                // request still goes through the OR and update below.
                if (ad_hoc.getPermissionMask() == permission_mask) {
                    // no additional permissions to add
                    return controlled;
                }
                // Masks only grow here; for example, an existing 0b0011 plus a new 0b0100 is
                // stored as 0b0111.
                permission_mask |= ad_hoc.getPermissionMask();
                ad_hoc.setPermissionMask(permission_mask);
                PersistenceServerHelper.manager.update(ad_hoc);
            }
            // A new set is seeded with the merged mask. Otherwise the stored entry is merged in so
            // the cached set matches the database.
            if (entry_set == null) {
                entry_set = new AclEntrySet();
                controlled.setEntrySet(entry_set);
                entry_set.setPositiveEntry(principal, ad_hoc.getPermissionMask());
            } else {
                entry_set.mergeEntry(ad_hoc);
            }
	    } else {
            // Nothing is written for a non-persistent object. The entry stays pending on its entry
            // set.
            WTAclEntry ad_hoc = WTAclEntry.newWTAclEntry();
	        try {
	            ad_hoc.setOwner(owner);
	            ad_hoc.setPrincipalReference(principal);
	        } catch (WTPropertyVetoException pve) {
                throw new WTException(pve);
	        }
	        if (entry_set == null) {
	            entry_set = new AclEntrySet();
	            controlled.setEntrySet(entry_set);
                ad_hoc.setPermissionMask(permission_mask);
	        } else {
	            entry_set.validate();
	            // Repeated calls for the same principal and owner accumulate into one pending
	            // mask.
	            permission_mask |= entry_set.getPendingMask(principal, owner);
	            ad_hoc.setPermissionMask(permission_mask);
	        }
	        entry_set.setPendingEntry(ad_hoc);
	    }

        // The summary event is contributed only when a change was made. Earlier returns skip it.
        if (controlled instanceof Notifiable) {
            ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)controlled, "AD_HOC_CHANGE");
        }
	    return controlled;
	}

    /**
     * This is the collection form of addPermissions. Every element must be AdHocControlled, and
     * the principal rules match the single-object form.
     */
    private void addPermissions(WTCollection controlled_coll,
                           WTPrincipalReference principal,
                           Collection permissions,
                           String owner) throws WTException {
        if (controlled_coll == null) {
            Object[] msg = { "objects" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, msg);
        }
        CollectionsHelper.validate(controlled_coll, AdHocControlled.class);

        if (principal == null) {
            Object[] obj = {"principal_ref"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, obj);
        }
        if (principal.equals(WTPrincipalReference.OWNER) ||
            principal.equals(WTPrincipalReference.ALL) ||
            principal.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
            API_PARAMETERS_LOGGER.error("addPermissions: \"principal_ref\" cannot be a dynamic role, " +
                                        "the pseudo user \"OWNER\" or pseudo group \"ALL\"");
            Object[] obj = new Object[]{"principal_ref", principal};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, obj);
        }
        // Reject a disabled principal
        if (principal.isDisabled()) {
            Object[] msg = new Object[] { "principal_ref", principal };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, msg);
        }
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            AccessPermissionSet display;
            if (permissions instanceof AccessPermissionSet) {
                display = (AccessPermissionSet) permissions;
            } else {
                long mask = AccessPermission.getPermissionMask(permissions);
                display = new AccessPermissionSet( mask );
            }
            API_PARAMETERS_LOGGER.trace("addPermissions: collection (" + controlled_coll.size() + "), " + principal +
                                        ", " + display.getDisplay() +
                                        ", " + owner);
        }
        long permission_mask = AccessPermission.getPermissionMask( permissions );
        // Unlike the single-object form, the zero check comes before any narrowing. Narrowing
        // happens per object in each loop, and objects whose narrowed mask is zero are skipped.
        if (permission_mask == 0) {
            // Nothing to add
            return;
        }

        // The change check runs once for the whole collection with the unnarrowed mask.
        checkChangePermissions( controlled_coll, permission_mask );

        // Persisted objects get database rows. Non-persisted objects get pending entries only, so
        // the transaction check applies only when at least one persisted object is present.
        WTSet persisted_subset = CollectionsHelper.getPersistedSubSet( controlled_coll, true );
        if (!persisted_subset.isEmpty()) {
            if (VALIDATE_TRANSACTION) {
                if (PersistentObjectManager.getPom().isTransactionActive() == false) {
                    Object[] obj = {"addPermissions"};
                    throw new WTException(null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, obj);
                }
            }
            // Existing entries for every persisted object come from one lookup, keyed by object
            // reference for this principal and owner.
            HashMap ad_hoc_entry_map = getAdHocEntries(persisted_subset, principal, owner);
            // Created only when needed, so no insert or update call is made when nothing changed.
            WTArrayList inserts = null;
            WTArrayList updates = null;
            Iterator controlled_i = persisted_subset.persistableIterator();
            while (controlled_i.hasNext()) {
                AdHocControlled controlled = (AdHocControlled) controlled_i.next();
                long object_permission_mask = permission_mask;
	            if (object_permission_mask != -1L) {
	                long applicable_permissions_mask = getApplicablePermissionsMask( controlled );
	                object_permission_mask &= applicable_permissions_mask;
	                if (object_permission_mask == 0) {
	                    continue;
                    }
                }
                // The lookup map is keyed by reference, so a fresh reference is built for each
                // object.
                ObjectReference controlled_ref = ObjectReference.newObjectReference(controlled);
                WTAclEntry ad_hoc = (WTAclEntry) ad_hoc_entry_map.get(controlled_ref);
                if (ad_hoc == null) {
                    ad_hoc = WTAclEntry.newWTAclEntry();
                    try {
                        ad_hoc.setOwner(owner);
                        ad_hoc.setPrincipalReference(principal);
                        ad_hoc.setPermissionMask(object_permission_mask);
                        ad_hoc.setAclReference( controlled_ref );
                    } catch (WTPropertyVetoException pve) {
                        throw new WTException(pve);
                    }
                    if (inserts == null) {
                        inserts = new WTArrayList();
                    }
                    inserts.addElement(ad_hoc);
                } else {
                    if (ad_hoc.getPermissionMask() == object_permission_mask) {
                        // no additional permissions to add
                        continue;
                    }
                    object_permission_mask |= ad_hoc.getPermissionMask();
                    ad_hoc.setPermissionMask(object_permission_mask);
                    if (updates == null) {
                        updates = new WTArrayList();
                    }
                    updates.addElement(ad_hoc);
                }
                // The in-memory entry set is changed inside the loop, before the batched insert
                // and update below run. If those writes throw, objects already handled keep the
                // in-memory change.
                AclEntrySet entry_set = controlled.getEntrySet();
                if (entry_set == null) {
                    entry_set = new AclEntrySet();
                    controlled.setEntrySet(entry_set);
                    entry_set.setPositiveEntry(principal, ad_hoc.getPermissionMask());
                } else {
                    entry_set.mergeEntry(ad_hoc);
                }

                // Contributed per object, before the batched writes run.
                if (controlled instanceof Notifiable) {
                    ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)controlled, "AD_HOC_CHANGE");
                }

            }
            if (inserts != null) {
                try {
                    // All new entries go in one batch. On a uniqueness failure, every queued entry
                    // is printed to standard output and the original exception is rethrown.
                    PersistenceServerHelper.manager.insert(inserts);
                } catch (UniquenessException ue) {
                    System.out.println("addPermissions: UniquenessException, principal = " + principal + ", owner = " + owner);
                    controlled_i = inserts.persistableIterator();
                    while (controlled_i.hasNext()) {
                        WTAclEntry their_fault = (WTAclEntry) controlled_i.next();
                        System.out.println("addPermissions: Entry for " + their_fault.getAclReference());
                        System.out.println(their_fault.toString());
                    }
                    throw ue;
                }
            }
            if (updates != null) {
                PersistenceServerHelper.manager.update(updates);
            }
        }
        // Each entry here stays pending in memory; no database call is made for these objects.
        WTSet non_persisted_subset = CollectionsHelper.getNonPersistedSubSet( controlled_coll, true );
        Iterator controlled_i = non_persisted_subset.persistableIterator();
        while (controlled_i.hasNext()) {
            AdHocControlled controlled = (AdHocControlled) controlled_i.next();
            long object_permission_mask = permission_mask;
	        if (object_permission_mask != -1L) {
	            long applicable_permissions_mask = getApplicablePermissionsMask( controlled );
	            object_permission_mask &= applicable_permissions_mask;
	            if (object_permission_mask == 0) {
	                continue;
                }
            }
	        AclEntrySet entry_set = controlled.getEntrySet();
            WTAclEntry pending = WTAclEntry.newWTAclEntry();
	        try {
	            pending.setOwner(owner);
	            pending.setPrincipalReference(principal);
	        } catch (WTPropertyVetoException pve) {
                throw new WTException(pve);
	        }
	        if (entry_set == null) {
	            entry_set = new AclEntrySet();
	            controlled.setEntrySet(entry_set);
                pending.setPermissionMask(object_permission_mask);
	        } else {
	            entry_set.validate();
	            long pending_mask = entry_set.getPendingMask(principal, owner);
	            // The request is already covered when OR-ing it adds no bits. For example, pending
	            // 0b0110 with new 0b0010 is skipped, while new 0b1000 becomes 0b1110.
	            if ((pending_mask | object_permission_mask) == pending_mask) {
	                // Nothing additional to add
	                continue;
	            }
	            pending.setPermissionMask(object_permission_mask | pending_mask);
	        }
	        entry_set.setPendingEntry(pending);

	        if (controlled instanceof Notifiable) {
                ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)controlled, "AD_HOC_CHANGE");
            }
	    }
    }

  
  /**
   * Change Permissions method
   **/
  private void _changePermissions(AdHocControlled adHocControlled, WTPrincipalReference user_ref, AccessPermissionSet remove_permissions, AccessPermissionSet add_permissions, AdHocAccessKey ownerKey, long uniquifier) throws WTException {
	if (adHocControlled == null) {
	  Object[] args = new Object[1];
	  args[0] = "object";
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
	}
	if (user_ref == null) {
	  Object[] args = new Object[1];
	  args[0] = "principal_ref";
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
	}
	// Dynamic roles and the OWNER and ALL pseudo principals cannot hold ad hoc entries.
	if (user_ref.equals(WTPrincipalReference.OWNER)
	 || user_ref.equals(WTPrincipalReference.ALL)
	 || user_ref.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
	  if (API_PARAMETERS_LOGGER.isEnabledFor(Level.ERROR)) {
	    API_PARAMETERS_LOGGER.error("changePermissions: \"principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
	  }
	  Object[] args = new Object[2];
	  args[0] = "principal_ref";
	  args[1] = user_ref;
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
	}
	// Disabled principals may still lose permissions but may not be granted any.
	if (user_ref.isDisabled() && add_permissions != null && !add_permissions.isEmpty()) {
	  Object[] args = new Object[2];
	  args[0] = "principal_ref";
	  args[1] = user_ref;
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
	}
	// At least one permission must be removed or added.
	else if ((remove_permissions == null || remove_permissions.isEmpty()) && (add_permissions == null || add_permissions.isEmpty())) {
	  if (API_PARAMETERS_LOGGER.isEnabledFor(Level.ERROR)) {
	    API_PARAMETERS_LOGGER.error("changePermissions: Either the \"remove_permissions\" or \"add_permissions\" parameter must specify at least one permission.");
	  }
	  Object[] args = new Object[1];
	  args[0] = "remove_permissions, add_permissions";
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
	}
	else {
	  if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
		API_PARAMETERS_LOGGER.trace("changePermissions: "
		+ IdentityFactory.getDisplayIdentity(adHocControlled)
		+ ", " + user_ref
		+ ", remove " + (remove_permissions == null ? "[]" : remove_permissions.getDisplay())
		+ ", add " + (add_permissions == null ? "[]" : add_permissions.getDisplay())
		+ ", owner = " + ownerKey.getDisplay(Locale.US)
		+ " [" + uniquifier + "]");
	  }
	  long applicablePermissionsMask = getApplicablePermissionsMask(adHocControlled);
	  // Remove permissions
	  long removeMask = 0;
	  long addMask = 0;
	  long permissionsMask = 0;
	  if (remove_permissions != null && !remove_permissions.isEmpty()) {
		removeMask = remove_permissions.getNetPermissionMask();
		// Check Change Permissions permission for all effective permissions
		if (removeMask == -1) {
		  // A -1 remove mask means every permission. The check is left unfiltered, so the caller
		  // must hold a full net mask.
		  permissionsMask = removeMask;
		}
		else {
		  permissionsMask = removeMask & applicablePermissionsMask;
		  // Bits outside the applicable set are always stripped from an existing entry. Example:
		  // applicable 0111, old 1011, remove 0001 gives a remove mask of ...11111001, so the kept
		  // bits are 1011 & 0110 = 0010 before add is ORed in.
		  removeMask |= ~applicablePermissionsMask;
		}
	  }
	  else {
		// Even with nothing to remove, inapplicable bits are still cleared from an existing entry.
		// If the applicable mask is 0, this becomes -1 and the entry is reduced to the add mask.
		removeMask = ~applicablePermissionsMask;
	  }
	  // Add permissions
	  if (add_permissions != null && !add_permissions.isEmpty()) {
		addMask = add_permissions.getNetPermissionMask();
		if (addMask != -1) {
		  // A -1 add mask is kept whole. Any other add mask is narrowed to applicable bits, e.g.
		  // add 1100 with applicable 0111 gives 0100.
		  addMask &= applicablePermissionsMask;
		}
		// Check Change Permissions permission for all effective permissions
		permissionsMask |= addMask;
	  }
	  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
		API_EXECUTION_LOGGER.trace("... filtered permissions: "
		+ "\n    applicable " + (applicablePermissionsMask == 0 ? "[]" : new AccessPermissionSet(applicablePermissionsMask).getDisplay())
		+ "\n    remove " + (removeMask == 0 ? "[]" : new AccessPermissionSet(removeMask).getDisplay())
		+ "\n    add " + (addMask == 0 ? "[]" : new AccessPermissionSet(addMask).getDisplay()));
	  }
	  // When nothing effective is being added or removed, checkChangePermissions is skipped
	  // entirely, including its CHANGE_PERMISSIONS test.
	  if (permissionsMask != 0) {
		checkChangePermissions(adHocControlled, permissionsMask);
	  }
	  String owner;
	  if (uniquifier == 0) {
		owner = ownerKey.toString();
	  }
	  else {
		// Entries are keyed by object, principal and this owner string. A nonzero uniquifier gives
		// the same key a separate entry, e.g. uniquifier 7 yields the key text followed by ".7".
		owner = ownerKey.toString() + "." + Long.toString(uniquifier);
	  }
	  // Insert/Remove/Update
	  if (PersistenceHelper.isPersistent(adHocControlled)) {
		// When the flag is set, changes to persistent objects need an active transaction.
		// Non-persistent objects are not held to this.
		if (VALIDATE_TRANSACTION && !PersistentObjectManager.getPom().isTransactionActive()) {
		  Object[] args = new Object[1];
		  args[0] = "changePermissions";
		  throw new WTException(null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, args);
		}
		// Update the persisted adHocControlled
		WTAclEntry entry = getAdHocEntry(adHocControlled, user_ref, owner);
		if (entry == null) {
		  // With no entry and nothing to add, there is nothing to remove either. Return without an
		  // ACL update or summary event.
		  if (addMask == 0) {
			if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			  API_EXECUTION_LOGGER.trace("... no permissions changed");
			}
			return;
		  }
		  entry = WTAclEntry.newWTAclEntry();
		  try {
			entry.setOwner(owner);
			entry.setPrincipalReference(user_ref);
			entry.setPermissionMask(addMask);
			entry.setAcl(adHocControlled);
		  }
		  catch (WTPropertyVetoException veto1) {
			throw new WTException(veto1);
		  }
		  try {
			PersistenceServerHelper.manager.insert(entry);
		  }
		  catch (UniquenessException e) {
			System.out.println("changePermissions: UniquenessException, principal = " + user_ref + ", owner = " + owner);
			System.out.println("changePermissions: Entry for " + entry.getAclReference());
			System.out.println(entry.toString());
			// Diagnostics are printed, then the original exception propagates unchanged.
			throw e;
		  }
		}
		// Updating existing access control entry
		else {
		  long oldPermissions = entry.getPermissionMask();
		  long newPermissions; 
		  // Removing everything replaces the old mask with the add mask.
		  if (removeMask == -1) {
			newPermissions = addMask;
		  }
		  else if (oldPermissions == -1) {
			newPermissions = oldPermissions;
		  }
		  else {
			newPermissions = oldPermissions & ~removeMask | addMask;
		  }
		  // A mask that would become 0 deletes the entry rather than storing an empty one. This
		  // test precedes the no-change test.
		  if (newPermissions == 0) {
			PersistenceServerHelper.manager.remove(entry);
		  }
		  // No changes
		  else if (oldPermissions == newPermissions) {
			if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			  API_EXECUTION_LOGGER.trace("... no permissions changed");
			}
			return;
		  }
		  else {
			entry.setPermissionMask(newPermissions);
			PersistenceServerHelper.manager.update(entry);
		  }
		}
		// This is reached only after an insert, remove or update. Every early return above skips
		// it and the summary event.
		updateAdHocAcl(adHocControlled, user_ref);
		// Contribute the ad hoc change to the access summary event.
		if (adHocControlled instanceof Notifiable) {
		  ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)adHocControlled, "AD_HOC_CHANGE");
		}
	  }
	  // Updating not yet persistent adHocControlled
	  else {
		AclEntrySet entrySet = adHocControlled.getEntrySet();
		long oldPermissions = 0;
		// Validate the entry set before reading its pending entry.
		if (entrySet != null) {
		  // The entry set is validated before its pending mask is read. A null set counts as no
		  // pending entry (mask 0).
		  entrySet.validate();
		  oldPermissions = entrySet.getPendingMask(user_ref, owner);
		}
		if (oldPermissions == 0) {
		  if (addMask == 0) {
			if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			  API_EXECUTION_LOGGER.trace("... no permissions changed");
			}
			return;
		  }
		  WTAclEntry entry = WTAclEntry.newWTAclEntry();
		  try {
			entry.setOwner(owner);
			entry.setPrincipalReference(user_ref);
			entry.setPermissionMask(addMask);
		  }
		  catch (WTPropertyVetoException veto1) {
			throw new WTException(veto1);
		  }
		  // The entry set is created only when a pending entry is actually added.
		  if (entrySet == null) {
			entrySet = new AclEntrySet();
			adHocControlled.setEntrySet(entrySet);
		  }
		  entrySet.setPendingEntry(entry);
		}
		// Updating existing access control entry
		else {
		  long newPermissions; 
		  if (removeMask == -1) {
			newPermissions = addMask;
		  }
		  else if (oldPermissions == -1) {
			newPermissions = oldPermissions;
		  }
		  else {
			newPermissions = oldPermissions & ~removeMask | addMask;
		  }
		  if (oldPermissions == newPermissions) {
			if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			  API_EXECUTION_LOGGER.trace("... no permissions changed");
			}
			return;
		  }
		  // A fresh entry replaces the pending one instead of changing it in place. Only owner and
		  // principal are set here, matching the key used by getPendingMask.
		  WTAclEntry entry = WTAclEntry.newWTAclEntry();
		  try {
			entry.setOwner(owner);
			entry.setPrincipalReference(user_ref);
		  }
		  catch (WTPropertyVetoException veto1) {
			throw new WTException(veto1);
		  }
		  if (newPermissions == 0) {
			// entrySet is non-null here, since a nonzero old mask could only come from an existing
			// set.
			entrySet.removePendingEntry(entry);
		  }
		  else {
			entry.setPermissionMask(newPermissions);
			entrySet.setPendingEntry(entry);
		  }
		}
	  }
	}
  }

  private void _changePermissions(WTCollection adHocControlleds, WTPrincipalReference user_ref, AccessPermissionSet remove_permissions, AccessPermissionSet add_permissions, AdHocAccessKey ownerKey, long uniquifier) throws WTException {
	// An empty collection is rejected, as is null.
	if (adHocControlleds == null || adHocControlleds.isEmpty()) {
	  Object[] args = new Object[1];
	  args[0] = "objects";
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
	}
	// Every element must be AdHocControlled, since elements are cast to it below.
	CollectionsHelper.validate(adHocControlleds, AdHocControlled.class);
	if (user_ref == null) {
	  Object[] args = new Object[1];
	  args[0] = "principal_ref";
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
	}
	if (user_ref.equals(WTPrincipalReference.OWNER)
	 || user_ref.equals(WTPrincipalReference.ALL)
	 || user_ref.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
	  if (API_PARAMETERS_LOGGER.isEnabledFor(Level.ERROR)) {
		API_PARAMETERS_LOGGER.error("changePermissions: \"principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
	  }
	  Object[] args = new Object[2];
	  args[0] = "principal_ref";
	  args[1] = user_ref;
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
	}
	if (user_ref.isDisabled() && add_permissions != null && !add_permissions.isEmpty()) {
	  Object[] args = new Object[2];
	  args[0] = "principal_ref";
	  args[1] = user_ref;
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
	}
	// At least one permission must be removed or added.
	else if ((remove_permissions == null || remove_permissions.isEmpty()) && (add_permissions == null || add_permissions.isEmpty())) {
	  if (API_PARAMETERS_LOGGER.isEnabledFor(Level.ERROR)) {
	    API_PARAMETERS_LOGGER.error("changePermissions: Either the \"remove_permissions\" or \"add_permissions\" parameter must specify at least one permission.");
	  }
	  Object[] args = new Object[1];
	  args[0] = "remove_permissions, add_permissions";
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.EMPTY_OR_NULL_PARAMETER, args);
	}
	else {
	  if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
		API_PARAMETERS_LOGGER.trace("changePermissions: "
		+ "collection (" + adHocControlleds.size() + "), "
		+ user_ref
		+ ", remove " + (remove_permissions == null ? "[]" : remove_permissions.getDisplay())
		+ ", add " + (add_permissions == null ? "[]" : add_permissions.getDisplay())
		+ ", owner = " + ownerKey.getDisplay(Locale.US)
		+ " [" + uniquifier + "]");
	  }
	  // Remove permissions
	  long removeMask = 0;
	  long addMask = 0;
	  long permissionsMask;
	  if (remove_permissions != null && !remove_permissions.isEmpty()) {
		removeMask = remove_permissions.getNetPermissionMask();
	  }
	  // Add permissions
	  if (add_permissions != null && !add_permissions.isEmpty()) {
		addMask = add_permissions.getNetPermissionMask();
	  }
	  // Check Change Permissions permission for all effective permissions
	  permissionsMask = removeMask | addMask;
	  // Unlike the single-object path, the check always runs, even when the union is 0.
	  checkChangePermissions(adHocControlleds, permissionsMask);
	  String owner;
	  if (uniquifier == 0) {
		owner = ownerKey.toString();
	  }
	  else {
		owner = ownerKey.toString() + "." + Long.toString(uniquifier);
	  }
	  // Insert/Remove/Update persisted objects
	  WTSet persistedObjects = CollectionsHelper.getPersistedSubSet(adHocControlleds, true);
	  if (!persistedObjects.isEmpty()) {
		if (VALIDATE_TRANSACTION && !PersistentObjectManager.getPom().isTransactionActive()) {
		  Object[] args = new Object[1];
		  args[0] = "changePermissions";
		  throw new WTException(null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, args);
		}
		WTSet entriesToInsert = null;
		WTSet entriesToRemove = null;
		WTSet entriesToUpdate = null;
		// Map object references to ad hoc ACL entries
		HashMap entries = getAdHocEntries(persistedObjects, user_ref, owner);
		long objectRemoveMask, objectAddMask;
		for (Iterator iterator = persistedObjects.persistableIterator(); iterator.hasNext(); ) {
		  AdHocControlled adHocControlled = (AdHocControlled)iterator.next();
		  long applicablePermissionsMask = getApplicablePermissionsMask(adHocControlled);
		  // Remove permissions
		  objectRemoveMask = removeMask | ~applicablePermissionsMask;
		  // Add permissions
		  objectAddMask = addMask;
		  if (addMask != -1) {
			objectAddMask &= applicablePermissionsMask;
		  }
		  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			API_EXECUTION_LOGGER.trace(
			  new StringBuilder()
			  .append("... filtered permissions for ")
			  .append(IdentityFactory.getDisplayIdentity(adHocControlled))
			  .append(": ")
			  .append("\n    applicable ")
			  .append(applicablePermissionsMask == 0 ? "[]" : new AccessPermissionSet(applicablePermissionsMask).getDisplay())
			  .append("\n    remove ")
			  .append(objectRemoveMask == 0 ? "[]" : new AccessPermissionSet(objectRemoveMask).getDisplay())
			  .append("\n    add ")
			  .append(objectAddMask == 0 ? "[]" : new AccessPermissionSet(objectAddMask).getDisplay())
			  .toString());
		  }
		  // A new reference is built for the lookup, so the map must key on reference equality
		  // rather than on identity.
		  ObjectReference adHocControlledRef = ObjectReference.newObjectReference(adHocControlled);
		  WTAclEntry entry = (WTAclEntry)entries.get(adHocControlledRef);
		  if (entry == null) {
			if (objectAddMask == 0) {
			  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
				API_EXECUTION_LOGGER.trace("... no permissions changed");
			  }
			  continue;
			}
			entry = WTAclEntry.newWTAclEntry();
			try {
			  entry.setOwner(owner);
			  entry.setPrincipalReference(user_ref);
			  entry.setPermissionMask(objectAddMask);
			  entry.setAclReference(adHocControlledRef);
			}
			catch (WTPropertyVetoException veto1) {
			  throw new WTException(veto1);
			}
			if (entriesToInsert == null) {
			  entriesToInsert = new WTHashSet();
			}
			entriesToInsert.add(entry);
		  }
		  else {
			long objectOldPermissions = entry.getPermissionMask();
			long objectNewPermissions; 
			if (objectRemoveMask == -1) {
			  objectNewPermissions = objectAddMask;
			}
			else if (objectOldPermissions == -1) {
			  objectNewPermissions = objectOldPermissions;
			}
			else {
			  objectNewPermissions = objectOldPermissions & ~objectRemoveMask | objectAddMask;
			}
			if (objectNewPermissions == 0) {
			  if (entriesToRemove == null) {
				entriesToRemove = new WTHashSet();
			  }
			  entriesToRemove.add(entry);
			}
			// No changes
			else if (objectOldPermissions == objectNewPermissions) {
			  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
				API_EXECUTION_LOGGER.trace("... no permissions changed");
			  }
			  continue;
			}
			else {
			  entry.setPermissionMask(objectNewPermissions);
			  if (entriesToUpdate == null) {
				entriesToUpdate = new WTHashSet();
			  }
			  entriesToUpdate.add(entry);
			}
		  }
		  // This is reached only when a change was queued; the continue statements skip it.
		  if (adHocControlled instanceof Notifiable) {
			ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)adHocControlled, "AD_HOC_CHANGE");
		  }
		}
		// All objects are evaluated first, then writes are batched: inserts, then removes, then
		// updates.
		if (entriesToInsert != null) {
		  try {
			PersistenceServerHelper.manager.insert(entriesToInsert);
		  }
		  catch (UniquenessException e) {
			System.out.println("changePermissions: UniquenessException, principal = " + user_ref + ", owner = " + owner);
			for (Iterator iterator = entriesToInsert.persistableIterator(); iterator.hasNext(); ) {
			  WTAclEntry entry = (WTAclEntry)iterator.next();
			  System.out.println("changePermissions: Entry for " + entry.getAclReference());
			  System.out.println(entry.toString());
			}
			throw e;
		  }
		}
		if (entriesToRemove != null) {
		  PersistenceServerHelper.manager.remove(entriesToRemove);
		}
		if (entriesToUpdate != null) {
		  PersistenceServerHelper.manager.update(entriesToUpdate);
		}
		updateAdHocAcls(adHocControlleds, user_ref);
	  }
	  // Change permissions of not persisted objects
	  WTSet notPersistedObjects = CollectionsHelper.getNonPersistedSubSet(adHocControlleds, true);
	  if (!notPersistedObjects.isEmpty()) {
		long objectRemoveMask, objectAddMask;
		for (Iterator iterator = notPersistedObjects.persistableIterator(); iterator.hasNext(); ) {
		  AdHocControlled adHocControlled = (AdHocControlled)iterator.next();
		  long applicablePermissionsMask = getApplicablePermissionsMask(adHocControlled);
		  // Remove permissions
		  objectRemoveMask = removeMask | ~applicablePermissionsMask;
		  // Add permissions
		  objectAddMask = addMask;
		  if (addMask != -1) {
			objectAddMask &= applicablePermissionsMask;
		  }
		  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			API_EXECUTION_LOGGER.trace(
			  new StringBuilder()
			  .append("... filtered permissions for ")
			  .append(IdentityFactory.getDisplayIdentity(adHocControlled))
			  .append(": ")
			  .append("\n    applicable ")
			  .append(applicablePermissionsMask == 0 ? "[]" : new AccessPermissionSet(applicablePermissionsMask).getDisplay())
			  .append("\n    remove ")
			  .append(objectRemoveMask == 0 ? "[]" : new AccessPermissionSet(objectRemoveMask).getDisplay())
			  .append("\n    add ")
			  .append(objectAddMask == 0 ? "[]" : new AccessPermissionSet(objectAddMask).getDisplay())
			  .toString());
		  }
		  AclEntrySet entrySet = adHocControlled.getEntrySet();
		  long objectOldPermissions = 0;
		  // Validate the entry set before reading its pending entry.
		  if (entrySet != null) {
			entrySet.validate();
			objectOldPermissions = entrySet.getPendingMask(user_ref, owner);
		  }
		  if (objectOldPermissions == 0) {
			if (objectAddMask != 0) {
			  WTAclEntry entry = WTAclEntry.newWTAclEntry();
			  try {
				entry.setOwner(owner);
				entry.setPrincipalReference(user_ref);
				entry.setPermissionMask(objectAddMask);
			  }
			  catch (WTPropertyVetoException veto1) {
				throw new WTException(veto1);
			  }
			  if (entrySet == null) {
				entrySet = new AclEntrySet();
				adHocControlled.setEntrySet(entrySet);
			  }
			  entrySet.setPendingEntry(entry);
			}
			else {
			  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
				API_EXECUTION_LOGGER.trace("... no permissions changed");
			  }
			  continue;
			}
		  }
		  else {
			long objectNewPermissions; 
			if (objectRemoveMask == -1) {
			  objectNewPermissions = objectAddMask;
			}
			else if (objectOldPermissions == -1) {
			  objectNewPermissions = objectOldPermissions;
			}
			else {
			  objectNewPermissions = objectOldPermissions & ~objectRemoveMask | objectAddMask;
			}
			if (objectOldPermissions == objectNewPermissions) {
			  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
				API_EXECUTION_LOGGER.trace("... no permissions changed");
			  }
			  continue;
			}
			WTAclEntry entry = WTAclEntry.newWTAclEntry();
			try {
			  entry.setOwner(owner);
			  entry.setPrincipalReference(user_ref);
			}
			catch (WTPropertyVetoException veto1) {
			  throw new WTException(veto1);
			}
			// A zero result drops the pending entry. entrySet is non-null because the old mask was
			// nonzero.
			if (objectNewPermissions == 0) {
			  entrySet.removePendingEntry(entry);
			}
			else {
			  entry.setPermissionMask(objectNewPermissions);
			  entrySet.setPendingEntry(entry);
			}
		  }
		}
	  }
	}
  }
	  
  // Log and throw if the principal lacks the given permission on the object
  private void checkAccess(WTPrincipal principal, Object objRef, AccessPermission permission) throws WTException {
	if (REPORT_LOGGER.isDebugEnabled()) {
	  REPORT_LOGGER.debug(
		  "=> checkAccess: object = " + AccessControlUtilities.getObjectString(objRef)
		  + ", permission = " + permission.getDisplay(Locale.US));
	}
	if (!_hasAccess(principal, objRef, permission)) {
	  // A plain reference is resolved to its object so the denial can be logged against it.
	  if (objRef instanceof ObjectReference && !(objRef instanceof AccessControlled)) {
		objRef = getReferencedObject((ObjectReference)objRef);
	  }
	  logNotAuthorized((AccessControlled)objRef, principal, permission);
	  throwNotAuthorizedException();
	}
  }
	  
  // Requires CHANGE_PERMISSIONS and all required permissions; returns the current principal's net mask
  private long checkChangePermissions(AccessControlled controlled, long requiredPermissionsMask) throws WTException {
	if (controlled instanceof Persistable) {
	  // The object is verified before any permission is evaluated.
	  VerificationHelper.verify((Persistable)controlled);
	}
	WTPrincipal user = getCurrentPrincipal();
	long rightsMask = getNetPermissionMask(user, controlled, SessionServerHelper.manager.isAccessEnforced(), true);
	long CHANGE_PERMISSION = AccessPermission.getPermissionMask(AccessPermission.CHANGE_PERMISSIONS);
	// CHANGE_PERMISSIONS is required on its own, in addition to the required bits.
	if ((CHANGE_PERMISSION & rightsMask) != CHANGE_PERMISSION) {
	  logNotAuthorized(controlled, user, AccessPermission.CHANGE_PERMISSIONS);
	  throwNotAuthorizedException();
	}
	// Every required bit must be held. A required mask of -1 demands a full net mask.
	if ((requiredPermissionsMask & rightsMask) != requiredPermissionsMask) {
	  logNotAuthorized(controlled, user, rightsMask, requiredPermissionsMask);
	  throwNotAuthorizedException();
	}
	return rightsMask;
  }

  /**
   * Checks CHANGE_PERMISSIONS and the required permissions for each object
   * and throws a NOT_AUTHORIZED exception with the identifiers of the
   * readable persistent objects that fail.
   **/
  private void checkChangePermissions(WTCollection controleds, long requiredPermissionsMask) throws WTException {
	VerificationHelper.verify(controleds);
	WTPrincipal user = getCurrentPrincipal();
	boolean changePermission;
	NotAuthorizedException notAuthorizedException = null;
	WTArrayList oids = null;
	long rightsMask;
	for (Iterator iterator = controleds.persistableIterator(); iterator.hasNext(); ) {
	  AdHocControlled controlled = (AdHocControlled) iterator.next();
	  rightsMask = getNetPermissionMask(user, controlled, SessionServerHelper.manager.isAccessEnforced(), true);
	  changePermission = (CHANGE_PERMISSIONS_MASK & rightsMask) == CHANGE_PERMISSIONS_MASK;
	  // Only if current principal has change permissions permission
	  long _requiredPermissionsMask = requiredPermissionsMask;
	  // Narrowing to applicable permissions happens only when CHANGE_PERMISSIONS is held. A -1
	  // requirement is never narrowed.
	  if (changePermission && _requiredPermissionsMask != -1) {
		_requiredPermissionsMask &= getApplicablePermissionsMask(controlled);
	  }
	  // Objects with no applicable required permission are skipped, and so are not reported.
	  if (_requiredPermissionsMask == 0) {
		continue;
	  }
	  if (changePermission && (_requiredPermissionsMask & rightsMask) == _requiredPermissionsMask) {
		continue;
	  }
	  if (oids == null) {
		oids = new WTArrayList();
	  }
	  // Identifiers are only reported for readable persistent objects
	  if ((rightsMask & READ_MASK) == READ_MASK && PersistenceHelper.isPersistent(controlled)) {
		oids.addElement(PersistenceHelper.getObjectIdentifier(controlled));
	  }
	  if (!changePermission) {
		logNotAuthorized(controlled, user, AccessPermission.CHANGE_PERMISSIONS);
	  }
	  else {
		logNotAuthorized(controlled, user, rightsMask, _requiredPermissionsMask);
	  }
	}
	// Every failing object is logged before one exception is thrown for all of them. The
	// identifier list may be empty.
	if (oids != null) {
	  notAuthorizedException = new NotAuthorizedException(null, "wt.access.accessResource", accessResource.NOT_AUTHORIZED_EXCEPTION,(Object[])null);
	  notAuthorizedException.setObjectIdentifiers(oids);
	  throw notAuthorizedException;
	}
  }

    private void checkForDeletedPrincipalReferences(WTCollection set) throws WTException {
        QuerySpec axQS = new QuerySpec();
        axQS.setAdvancedQueryEnabled(true);
        // The outer query selects a constant 1 from no table under EXISTS, so it returns a row
        // only when at least one matching entry exists and never fetches the entries themselves.
        ConstantExpression WHATEVER = new ConstantExpression(new Integer(1));
        axQS.appendSelect(WHATEVER, false);
        axQS.appendFrom(new NullTableExpression());
        QuerySpec subQS = new QuerySpec();
        subQS.appendClassList(WTAclEntry.class, false);
        subQS.appendSelect(
                new ClassAttribute(WTAclEntry.class, "thePersistInfo.theObjectIdentifier.id"), FROM_INDEX, false
        );
        // Matches entries that have allExceptPrincipal set, belong to an AccessPolicyRule and name
        // one of the principals in set.
        subQS.appendWhere(
                new SearchCondition(WTAclEntry.class, "allExceptPrincipal", "TRUE"),
                FROM_INDEX
        );
        subQS.appendAnd();
        subQS.appendWhere(
                new SearchCondition(WTAclEntry.class, "aclReference.key.classname", "=",
                        AccessPolicyRule.class.getName()),
                FROM_INDEX
        );
        subQS.appendAnd();
        subQS.appendWhere(
                new SearchCondition(WTAclEntry.class, "principalReference.key.id", set.toIdArray()), FROM_INDEX
        );
        axQS.appendWhere(new ExistsExpression(subQS), FROM_INDEX);
        QueryResult qr = PersistenceServerHelper.manager.query(axQS);
        // Any match fails the call. The per-principal detail below is built only when ERROR
        // logging is on, and the exception is thrown either way.
        if (qr.size() > 0) {
            if (EVENT_LOGGER.isEnabledFor(Level.ERROR)) {
                QuerySpec qs = new QuerySpec();
                qs.setAdvancedQueryEnabled(true);
                int idxAE = qs.appendClassList(WTAclEntry.class, true);
                int idxAPR = qs.appendClassList(AccessPolicyRule.class, true);
                ClassAttribute entryKey = new ClassAttribute(WTAclEntry.class, "aclReference.key.id");
                ClassAttribute ruleId = new ClassAttribute(AccessPolicyRule.class,
                        "thePersistInfo.theObjectIdentifier.id");
                qs.appendWhere(new SearchCondition(WTAclEntry.class, "allExceptPrincipal", "TRUE"),
                        new int[] { idxAE }
                );
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.classname", "=",
                        AccessPolicyRule.class.getName()), new int[] { idxAE });
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key.id", set.toIdArray()),
                        new int[] { idxAE }
                );
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(entryKey, "=", ruleId), new int[] { idxAE, idxAPR });
                qr = PersistenceServerHelper.manager.query(qs);
                Map selectorsByPrincipal = new HashMap();
                while (qr.hasMoreElements()) {
                    Persistable[] ary = (Persistable[]) qr.nextElement();
                    WTAclEntry entry = (WTAclEntry) ary[idxAE];
                    AccessPolicyRule rule = (AccessPolicyRule) ary[idxAPR];
                    AccessSelector selector = rule.getSelector();
                    WTPrincipalReference pRef = entry.getPrincipalReference();
                    // Selectors are grouped by principal reference; the set drops a selector
                    // repeated for the same principal.
                    Set principalSelectors = (Set) selectorsByPrincipal.get(pRef);
                    if (principalSelectors == null) {
                        principalSelectors = new HashSet();
                        selectorsByPrincipal.put(pRef, principalSelectors);
                    }
                    principalSelectors.add(selector);
                }
                StringBuilder builder = new StringBuilder();
                for (Iterator param = set.persistableIterator(); param.hasNext(); ) {
                    WTPrincipal prinString = (WTPrincipal) param.next();
                    WTPrincipalReference riString = WTPrincipalReference.newWTPrincipalReference(prinString);
                    // The lookup depends on a reference rebuilt from the principal being equal to
                    // the one stored on the entry.
                    Set selectors = (Set) selectorsByPrincipal.get(riString);
                    // Principals not referenced by any policy rule have no entry
                    if (selectors == null) {
                        continue;
                    }
                    for (Iterator iterator = selectors.iterator(); iterator.hasNext(); ) {
                        AccessSelector selector = (AccessSelector) iterator.next();
                        String state = selector.getStateName();
                        String principals = prinString.getName();
                        AdminDomainRef objectRef = AdminDomainRef.newAdminDomainRef(
                                selector.getOwnerRef().getKey());
                        builder.append("Participant \"");
                        builder.append(principals);
                        builder.append(
                                "\" cannot be deleted because it is referenced by an access control rule for Domain: \"");
                        builder.append(AdministrativeDomainServerHelper.manager.getLogDomainPath(objectRef));
                        builder.append("\", Type: \"");
                        builder.append(TypedUtility.getExternalTypeIdentifier(selector.getTypeId()));
                        builder.append("\", State: \"");
                        builder.append(state == null ? "ALL" : state);
                        builder.append("\".\n");
                    }
                }
                EVENT_LOGGER.error(builder.toString());
            }
            // The message is always rendered in Locale.US, whatever the caller's locale.
            throw new AccessControlException(new WTMessage("wt.access.accessResource", accessResource.PARTICIPANTS_NOT_AVAILABLE_FOR_DELETION, null).getLocalizedMessage
                    (Locale.US));
        }
    }

    /**
     * Each key is compared with its value. The trace names the value's labels the working copy and
     * the key's the original. For each changed pair an event is contributed on the value, carrying
     * the key's internal label value.
     */
    private void checkForSecurityLabelChanges(WTValuedMap map) throws WTException {
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
            Persistable objectPersistable = entry.getKeyAsPersistable();
            Persistable domainPersistable = entry.getValueAsPersistable();
            // Only values that are both Notifiable and SecurityLabeled are compared; every other
            // entry passes without an event.
            if (domainPersistable instanceof Notifiable && domainPersistable instanceof SecurityLabeled) {
                Map workingCopyLabels = getSecurityLabelsCookie((SecurityLabeled) domainPersistable).getSecurityLabelsMap();
                SecurityLabels slc = getSecurityLabelsCookie((SecurityLabeled) objectPersistable);
                Map originalCopyLabels = slc.getSecurityLabelsMap();
                if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
                    API_PARAMETERS_LOGGER.trace("checkForSecurityLabelChanges: working copy = " + workingCopyLabels
                            + ", original = " + originalCopyLabels + ", changed = " + !workingCopyLabels.equals(originalCopyLabels));
                }
                // Map.equals treats maps with the same label keys and values as unchanged,
                // whatever their order.
                if (!workingCopyLabels.equals(originalCopyLabels)) {
                    ModifySecurityLabelsSummaryEvent.getSummaryEvent()
                            .contribute((Notifiable) domainPersistable, slc.getInternalValue());
                }
            }
        }
    }

    /**
     * Constructs a summary AclEntrySet from all of the access policies in
     * the administrative domain hierarchy for a given AccessSelector.
     */
    private AclEntrySet constructAclEntrySet(AccessSelector selector) throws WTException {
        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("=> constructAclEntrySet - IN: " + selector);
        }
        final AclEntrySet entrySet = new AclEntrySet();
        final WTList ruleList = new WTArrayList();
        ResultProcessor ruleCollector = new ResultProcessor() {
            public void addElement(Object object) throws WTException {
                AccessPolicyRule policyRule = (AccessPolicyRule) (((Object[]) object)[0]);
                AccessSelector ruleSelector = policyRule.getSelector();
                // The query narrows by ancestor domain only; the check that a rule's selector is
                // more general than the requested one happens here, in memory.
                if (ruleSelector.isMoreGeneral(selector)) {
                    ruleList.add(policyRule);
                }
            }

            // Always 0; results are gathered in ruleList, not in the processor.
            public int size() {
                return 0;
            }
        };
        QuerySpec rqs = new QuerySpec(AccessPolicyRule.class);
        rqs.setQueryLimit(-1);
        SearchCondition wcsc = new SearchCondition(AccessPolicyRule.class, "selector.ownerRef.key.id",
                AdministrativeDomainServerHelper.manager.getAncestorDomainIds(selector.getOwnerRef()));
        rqs.appendWhere(wcsc, FROM_INDEX);
        PersistenceServerHelper.manager.query(rqs, ruleCollector);
        // With no matching rules the entry query is skipped and an empty AclEntrySet is returned.
        if (!ruleList.isEmpty()) {
            if (POLICY_LOGGER.isDebugEnabled()) {
                for (Iterator iter = ruleList.persistableIterator(); iter.hasNext(); ) {
                    AccessPolicyRule rule = (AccessPolicyRule) iter.next();
                    logDebugLines(POLICY_LOGGER, "... policy rule = " + rule.getDisplay());
                }
            }
            ResultProcessor entryCollector = new ResultProcessor() {
                private WTContainerRef containerRef = null;

                public void addElement(Object object) throws WTException {
                    WTAclEntry aclEntry = (WTAclEntry) (((Object[]) object)[0]);
                    WTPrincipalReference principalRef = aclEntry.getPrincipalReference();
                    // isAssignableFrom is called on the referenced class, so this branch runs when
                    // the reference names WTRolePrincipal or one of its supertypes, not a subclass
                    // of it.
                    if (principalRef.getReferencedClass().isAssignableFrom(WTRolePrincipal.class)) {
                        // The container is read from the selector's domain only when the first
                        // role entry arrives, then reused for every later role entry of this
                        // query.
                        if (this.containerRef == null) {
                            AdministrativeDomain domain = (AdministrativeDomain) selector.getOwnerRef().getObject();
                            this.containerRef = domain.getContainerReference();
                        }
                        WTPrincipalReference individualRef =
                                OrganizationServicesHelper.manager.resolveRolePrincipal(principalRef, this.containerRef);
                        if (individualRef != null) {
                            try {
                                // The entry is rewritten to the resolved principal before merging,
                                // so the summary set holds that principal rather than the role.
                                aclEntry.setPrincipalReference(individualRef);
                            } catch (WTPropertyVetoException e) {
                                throw new WTException(e);
                            }
                        } else {
                            // A role that resolves to no principal in that container adds nothing;
                            // its entry is dropped rather than merged.
                            return;
                        }
                    }
                    entrySet.mergeEntry(aclEntry);
                }

                // Always 0; results are gathered in entrySet, not in the processor.
                public int size() {
                    return 0;
                }
            };
            QuerySpec qs = new QuerySpec(WTAclEntry.class);
            qs.setQueryLimit(-1);
            SearchCondition ads = new SearchCondition(WTAclEntry.class, "aclReference.key.id", ruleList.toIdArray());
            qs.appendWhere(ads, FROM_INDEX);
            PersistenceServerHelper.manager.query(qs, entryCollector);
            if (POLICY_LOGGER.isDebugEnabled()) {
                logDebugLines(POLICY_LOGGER, "<= constructAclEntrySet - OUT = " + entrySet.getDisplay());
            }
        } else {
            POLICY_LOGGER.debug("<= constructAclEntrySet - OUT: no AccessPolicyRules are appropriate for the " +
                    "selector");
        }
        return entrySet;
    }

    /**
     * Copies the ad hoc entries owned by ownerEntryID from source to target: through a stored call
     * for a persisted target, as pending entries for one that is not. Both arguments must be
     * non-null, the source persisted and the caller must hold ALL on the target. These checks run
     * in that order before anything changes.
     */
    private AdHocControlled copyPermissions(AdHocControlled source, AdHocControlled target,
                                            String ownerEntryID) throws WTException {
        if (source == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] { "source" });
        }
        if (target == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] { "target" });
        }
        if (!PersistenceHelper.isPersistent(source)) {
            throw new WTInvalidParameterException("copyPermissions: source object must be persisted");
        }
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("copyPermissions: " + IdentityFactory.getDisplayIdentity(source) + ", " +
                    IdentityFactory.getDisplayIdentity(target) + ", " + ownerEntryID);
        }
        this.checkAccess(target, AccessPermission.ALL);
        long mask = -1;
        AclEntrySet sourceSet = source.getEntrySet();
        AclEntrySet targetSet = target.getEntrySet();
        // With nothing on either side the target is returned unchanged and no event is
        // contributed.
        if ((sourceSet == null || sourceSet.isEmpty()) && (targetSet == null || targetSet.isEmpty())) {
            return target;
        }
        if (PersistenceHelper.isPersistent(target)) {
            // When VALIDATE_TRANSACTION is true, a persisted target is changed only inside an
            // active transaction.
            if (VALIDATE_TRANSACTION) {
                if (!PersistentObjectManager.getPom().isTransactionActive()) {
                    throw new WTException(null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, new Object[] { "copyPermissions" });
                }
            }
            long sourceID = PersistenceHelper.getObjectIdentifier(source).getId();
            long targetID = PersistenceHelper.getObjectIdentifier(target).getId();
            String targetClass = PersistenceHelper.getObjectIdentifier(target).getClassname();
            Object[] args = new Object[]{new Long(sourceID), new Long(targetID), targetClass, ownerEntryID, new Long(0L)};
            // One type code for each argument in args, at the same position; the two
            // arrays must change together.
            int[] sqlTypes = new int[]{Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.NUMERIC};
            AdHocAccessProcedures.create();
            PersistentObjectManager.getPom().executeCall("AdHocAccessPK.CopyPermissions", args, sqlTypes,
                    (Integer) null);
            updateAdHocAcl(target);
        } else {
            if (targetSet != null && !targetSet.isEmpty()) {
                targetSet.validate();
                // This runs before the source entries are read, so it happens even when the source
                // has no entries for this owner.
                targetSet.removePendingPermissions(ownerEntryID, mask);
            }
            QuerySpec qs = new QuerySpec();
            qs.appendClassList(WTAclEntry.class, true);
            qs.appendClassList(AclEntryLink.class, false);
            SearchCondition search = new SearchCondition(WTAclEntry.class, "owner", "=", ownerEntryID);
            qs.appendWhere(search, FROM_INDEX);
            QueryResult qr = PersistenceServerHelper.manager.expand(source, "entry", qs, true);
            // The set is created only when source entries exist. With no entries and a null set,
            // the loop below never touches it.
            if (targetSet == null && qr.hasMoreElements()) {
                targetSet = new AclEntrySet();
                target.setEntrySet(targetSet);
            }
            while (qr.hasMoreElements()) {
                WTAclEntry entry = (WTAclEntry) qr.nextElement();
                long currentPermissions = targetSet.getPendingMask(entry.getPrincipalReference(), ownerEntryID);
                long pendingPermission = entry.getPermissionMask();
                // An entry whose mask already equals the pending mask is skipped. Otherwise a new
                // entry is built rather than reusing the source entry.
                if (currentPermissions != pendingPermission) {
                    WTAclEntry newEntry = WTAclEntry.newWTAclEntry();
                    try {
                        newEntry.setOwner(entry.getOwner());
                        newEntry.setPrincipalReference(entry.getPrincipalReference());
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }

                    // & binds tighter than |, so this is current | (pending & mask). With mask -1
                    // every bit of pending survives, e.g. current 0b0011 and pending 0b0101 give
                    // 0b0111. Bits already pending on the target for this principal and owner are
                    // never dropped here.
                    long result = currentPermissions | pendingPermission & mask;
                    newEntry.setPermissionMask(result);
                    targetSet.setPendingEntry(newEntry);
                }
            }
        }
        if (target instanceof Notifiable) {
            ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable) target, "AD_HOC_CHANGE");
        }
        return target;
    }

    /**
     * Same copy for many targets. All persisted targets share one stored call; the others get
     * pending entries. ALL is checked across the whole collection before any target is changed.
     */
    private void copyPermissions(AdHocControlled source, WTCollection collection, String ownerEntryID)
            throws WTException {
        if (source == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] { "source" });
        }
        if (collection == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, new Object[] { "targets" });
        }
        // Every element must be AdHocControlled.
        CollectionsHelper.validate(collection, AdHocControlled.class);
        if (!PersistenceHelper.isPersistent(source)) {
            throw new WTInvalidParameterException("copyPermissions: source object must be persisted");
        }
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("copyPermissions: " + IdentityFactory.getDisplayIdentity(source)
                    + ", collection (" + collection.size() + "), " + ", " + ownerEntryID);
        }
        this.checkAccess(collection, AccessPermission.ALL);

        long mask = -1;
        AclEntrySet sourceSet = source.getEntrySet();
        WTSet subSet = CollectionsHelper.getPersistedSubSet(collection, true);
        if (!subSet.isEmpty()) {
            if (VALIDATE_TRANSACTION) {
                if (!PersistentObjectManager.getPom().isTransactionActive()) {
                    throw new WTException(null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, new Object[] { "copyPermissions" });
                }
            }
            ArrayList list = null;
            Iterator iter = subSet.persistableIterator();
            while (iter.hasNext()) {
                AdHocControlled target = (AdHocControlled) iter.next();
                AclEntrySet targetSet = target.getEntrySet();
                if ((sourceSet == null || sourceSet.isEmpty()) && (targetSet == null || targetSet.isEmpty())) {
                    // Targets with nothing on either side leave subSet, so they are neither sent
                    // to the stored call nor passed to updateAdHocAcls.
                    iter.remove();
                } else {
                    ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(target);
                    Object[] oa = { oi.getClassname(), new Long(oi.getId()) };
                    if (list == null) {
                        list = new ArrayList();
                    }
                    list.add(oa);
                    // The event is contributed while the list is built, before the stored call
                    // runs.
                    if (target instanceof Notifiable) {
                        ModifyObjectAccessSummaryEvent.getSummaryEvent()
                                .contribute((Notifiable) target, "AD_HOC_CHANGE");
                    }
                }
            }
            // One call covers every remaining persisted target. Each list element is a {classname,
            // id} pair passed as an OidObjectList.
            if (list != null) {
                StatementParameter pj[] = new StatementParameter[4];
                StatementParameterFactory spf = StatementParameterFactory.getInstance();
                long sourceID = PersistenceHelper.getObjectIdentifier(source).getId();
                pj[0]= spf.newStatementParameter(new Long(sourceID));
                try {
                    pj[1] = spf.newStatementParameter(list.toArray(),
                            WTIntrospector.getClassInfo(OidObjectList.class.getName()));
                }
                catch (WTIntrospectionException e) {
                    throw new WTException(e);
                }
                pj[2] = spf.newStatementParameter(ownerEntryID);
                pj[3] = spf.newStatementParameter(new Long(0));

                AdHocAccessProcedures.create();
                PersistentObjectManager.getPom().executeCall("AdHocAccessPK.MCopyPermissions", pj,
                        (StatementParameter) null);
            }
            // Runs even when every target was removed and no call was made.
            updateAdHocAcls(subSet);
        }
        subSet = CollectionsHelper.getNonPersistedSubSet(collection, true);
        if (!subSet.isEmpty()) {
            QuerySpec qs = new QuerySpec();
            qs.appendClassList(WTAclEntry.class, true);
            qs.appendClassList(AclEntryLink.class, false);
            SearchCondition search = new SearchCondition(WTAclEntry.class, "owner", "=", ownerEntryID);
            qs.appendWhere(search, FROM_INDEX);
            // The source entries are queried once and replayed for each target through qr.reset().
            QueryResult qr = PersistenceServerHelper.manager.expand(source, "entry", qs, true);
            Iterator iter = subSet.persistableIterator();
            while (iter.hasNext()) {
                AdHocControlled target = (AdHocControlled) iter.next();
                AclEntrySet targetSet = target.getEntrySet();
                if ((sourceSet == null || sourceSet.isEmpty()) && (targetSet == null || targetSet.isEmpty())) {
                    continue;
                } else {
                    if (targetSet != null && !targetSet.isEmpty()) {
                        targetSet.validate();
                        targetSet.removePendingPermissions(ownerEntryID, mask);
                    }
                }
                // By this point the target's pending permissions for this owner are already
                // cleared, even when the source has none to add.
                if (qr.size() == 0) {
                    continue;
                }
                if (targetSet == null) {
                    targetSet = new AclEntrySet();
                    target.setEntrySet(targetSet);
                }
                Enumeration aclEntryEnum = qr.reset();
                while (aclEntryEnum.hasMoreElements()) {
                    WTAclEntry aclEntry = (WTAclEntry) aclEntryEnum.nextElement();
                    // Unlike the single-target copy, each source entry is added as is, with no
                    // comparison or merge against the target's pending mask.
                    targetSet.setPendingEntry(aclEntry);
                }
                if (target instanceof Notifiable) {
                    ModifyObjectAccessSummaryEvent.getSummaryEvent()
                            .contribute((Notifiable) target, "AD_HOC_CHANGE");
                }
            }
        }
    }

    private WTAclEntry createPolicyEntry(int permissionType, WTPrincipalReference principalRef,
                                         boolean allExceptThis, AccessPermissionSet permissions) throws WTException {
        WTAclEntry entry = WTAclEntry.newWTAclEntry();
        try {
            entry.setOwner("0");
            entry.setPermissionType(permissionType);
            entry.setPrincipalReference(principalRef);
            entry.setAllExceptPrincipal(allExceptThis);
            entry.setPermissionMask(AccessPermission.getPermissionMask(permissions));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return entry;
    }

    private void deletePolicyAcls(AdminDomainRef domainRef) throws WTException {
        Set set = null;
        // The root domain is passed on as a null set; every other domain goes as a one-element
        // set.
        if (!domainRef.equals(AdministrativeDomainHelper.getRootDomainReference())) {
            set = new HashSet();
            set.add(domainRef);
        }
        this.deletePolicyAcls(set);
    }

    private void deletePolicyAcls(Set<AdminDomainRef> set) throws WTException {
        new UpdatePolicyAcls(getAclCache()).deletePolicyAcls(set);
    }

    /**
     * Generate generic information about a permission which can be kept in the profiling information.
     */
    private String describeForProfiler(WTPrincipal principal, Object objectToProtect, AccessPermissionSet check)
            throws WTException {
        StringBuilder sb = new StringBuilder();
        sb.append("principal=");

        // Access enforcement is disabled while the principal's identifier is read
        boolean priorEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            sb.append(principal.getUniqueDisplayIdentifier());
        } finally {
            // Restored in finally, so the prior enforcement setting returns even if reading the
            // identifier throws.
            SessionServerHelper.manager.setAccessEnforced(priorEnforced);
        }
        sb.append(",object=");
        sb.append(AccessControlUtilities.getObjectString(objectToProtect));
        // The domain is appended only for PolicyAccessControlled objects.
        if (objectToProtect instanceof PolicyAccessControlled) {
            AdminDomainRef domainRef = ((PolicyAccessControlled) objectToProtect).getDomainRef();
            sb.append(",domain=");
            sb.append(AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef));
            sb.append("(");
            sb.append(domainRef);
            sb.append(")");
        }
        if (objectToProtect instanceof LifeCycleManaged) {
            State state = ((LifeCycleManaged) objectToProtect).getLifeCycleState();
            sb.append(",state=");
            // A null lifecycle state is logged as "ALL", the same wording used for a null selector
            // state.
            sb.append(state == null ? "ALL" : state.getDisplay(Locale.US));
        }
        sb.append(",permissions=");
        sb.append(check.getDisplay());

        // Square brackets are replaced by parentheses
        String toLog = sb.toString().replace('[', '(').replace(']', ')');
        return toLog;
    }

    private String describeForProfiler( WTPrincipal principal, String context, AdminDomainRef domainRef, String stateName, AccessPermissionSet permissions, boolean result )
        throws WTException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("principal=");
        // Access enforcement is turned off only to read the principal's display identifier. The
        // finally block restores the caller's previous setting even if the lookup throws.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            sb.append(principal.getUniqueDisplayIdentifier());
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        sb.append(",");
        sb.append(context);
        // The domain and the state are added only when present. The permission set must be
        // non-null because it is always dereferenced.
        if(domainRef != null)
        {
            sb.append(",domain=");
            sb.append(AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef));
            sb.append("(");
            sb.append(domainRef);
            sb.append(")");
        }
        if(stateName != null)
        {
            sb.append(",state=");
            sb.append(stateName);
        }
        sb.append(",permissions=");
        sb.append(permissions.getDisplay());
        sb.append(", result=");
        sb.append(result);
        // Square brackets in the finished text, including those from the domain reference and the
        // permission display, become parentheses. For example, "[READ]" becomes "(READ)".
        String description = sb.toString().replace('[', '(').replace(']', ')');
        return description;
    }

    private void dispatchAccessEvent( String eventType, Object target )
        throws WTException
    {
        Object collection;
        // A single target is wrapped in a one-element list, so listeners always receive a
        // collection.
        if(target instanceof WTCollection)
            collection = (WTCollection)target;
        else
        {
            collection = new WTArrayList(1);
            ((WTCollection) (collection)).add(target);
        }
        // Listeners get an unmodifiable view of the targets.
        AccessControlEvent event = new AccessControlEvent(eventType, CollectionsHelper.unmodifiableWTCollection(((WTCollection) (collection))));
        getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
    }

    private static AclCache getAclCache()
    {
        // The cache is created on the first call and reused afterwards. A RemoteException becomes
        // an unchecked MethodServerException.
        if(aclCache == null)
            try
            {
                aclCache = new AclCache();
            }
            catch(RemoteException e)
            {
                throw new MethodServerException("Unable to create acl cache", e);
            }
        return aclCache;
    }

    private QueryResult getAdHocEntries( AdHocControlled controlled, WTPrincipalReference principalRef )
        throws WTException
    {
        QuerySpec qs = new QuerySpec();
        qs.appendClassList(WTAclEntry.class, true);
        // The link class only joins the entries to the object through the "entry" role. It is not
        // selected, so each row holds just the entry.
        qs.appendClassList(AclEntryLink.class, false);
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key", "=", principalRef.getKey()), FROM_INDEX);
        return PersistenceServerHelper.manager.expand(controlled, "entry", qs, true);
    }

    private HashMap getAdHocEntries( WTCollection objects, WTPrincipalReference principalRef )
        throws WTException
    {
        QuerySpec qs = new QuerySpec(WTAclEntry.class);
        // A null principal drops the principal filter, so entries for every principal of the
        // listed objects are returned.
        if(principalRef != null)
        {
            qs.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key", "=", principalRef.getKey()), FROM_INDEX);
            qs.appendAnd();
        }
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", objects.toIdArray()), FROM_INDEX);
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        HashMap entriesByAclRef = new HashMap(qr.size());
        while(qr.hasMoreElements())
        {
            WTAclEntry entry = (WTAclEntry)qr.nextElement();
            ObjectReference aclRef = entry.getAclReference();
            // Entries are grouped into one list per ACL reference. Objects with no entries get no
            // key.
            ArrayList refEntries = (ArrayList)entriesByAclRef.get(aclRef);
            if(refEntries == null)
            {
                refEntries = new ArrayList();
                entriesByAclRef.put(aclRef, refEntries);
            }
            refEntries.add(entry);
        }

        return entriesByAclRef;
    }

    private WTCollection getAdHocEntries( AdHocControlled controlled, String ownerKey )
        throws WTException
    {
        Object params[];
        // A null object and a non-persistent object are both rejected before any query runs.
        if(controlled == null)
        {
            params = new Object[1];
            params[0] = "object";
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, params);
        }
        if(!PersistenceHelper.isPersistent(controlled))
        {
            params = new Object[1];
            params[0] = IdentityFactory.getDisplayIdentity(controlled);
            throw new WTInvalidParameterException(null, "wt.fc.fcResource", "7", params);
        }
        QuerySpec qs = new QuerySpec();
        qs.appendClassList(WTAclEntry.class, true);
        qs.appendClassList(AclEntryLink.class, false);
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=", ownerKey), FROM_INDEX);
        QueryResult qr = PersistenceServerHelper.manager.expand(controlled, "entry", qs, true);
        WTHashSet ownerEntries = new WTHashSet(qr.size());
        // Access enforcement is off while deleted principals are checked, and restored in finally.
        // Entries whose principal is deleted are left out of the returned set.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            do
            {
                if(!qr.hasMoreElements())
                    break;
                WTAclEntry entry = (WTAclEntry)qr.nextElement();
                if(isPrincipalDeleted(entry.getPrincipalReference()))
                    continue;
                ownerEntries.add(entry);
            } while(true);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        return ownerEntries;
    }

    private HashMap getAdHocEntries( WTCollection objects, String ownerKey )
        throws WTException
    {
        QuerySpec qs = new QuerySpec(WTAclEntry.class);
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", objects.toIdArray()), FROM_INDEX);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=", ownerKey), FROM_INDEX);
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        HashMap entriesByAclRef = new HashMap(qr.size());
        while(qr.hasMoreElements()) 
        {
            WTAclEntry entry = (WTAclEntry)qr.nextElement();
            ObjectReference aclRef = entry.getAclReference();
            // Each object maps to a map from principal to entry. Objects without entries for this
            // owner key are absent.
            HashMap entriesByPrincipal = (HashMap)entriesByAclRef.get(aclRef);
            if(entriesByPrincipal == null)
            {
                entriesByPrincipal = new HashMap();
                entriesByAclRef.put(aclRef, entriesByPrincipal);
            }
            WTPrincipalReference principalRef = entry.getPrincipalReference();
            // Entries are keyed by principal within each object. A second entry for the same
            // principal replaces the first.
            entriesByPrincipal.put(principalRef, entry);
        }
        return entriesByAclRef;
    }

    private HashMap getAdHocEntries( WTCollection objects, WTPrincipalReference principalRef, String ownerKey )
        throws WTException
    {
        WTArrayList withPositiveMask = null;
        Iterator iterator = objects.persistableIterator();
        do
        {
            if(!iterator.hasNext())
                break;
            AdHocControlled controlled = (AdHocControlled)iterator.next();
            AclEntrySet entrySet = controlled.getEntrySet();
            // The in-memory entry set is checked first so that objects whose entry set has no
            // positive mask for the principal are never queried. When no object qualifies, an
            // empty map is returned and no query runs.
            if(entrySet != null && !entrySet.isEmpty() && entrySet.hasPositiveMask(principalRef))
            {
                if(withPositiveMask == null)
                    withPositiveMask = new WTArrayList(objects.size());
                withPositiveMask.addElement(controlled);
            }
        } while(true);
        if(withPositiveMask == null)
        {
            return new HashMap();
        }
        QuerySpec qs = new QuerySpec(WTAclEntry.class);
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=", ownerKey), FROM_INDEX);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key", "=", principalRef.getKey()), FROM_INDEX);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", withPositiveMask.toIdArray()), FROM_INDEX);
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        HashMap entriesByAclRef = new HashMap(qr.size());
        while(qr.hasMoreElements()) 
        {
            WTAclEntry entry = (WTAclEntry)qr.nextElement();
            // One entry is kept per ACL reference. A later row for the same reference replaces the
            // earlier one.
            entriesByAclRef.put(entry.getAclReference(), entry);
        }
        return entriesByAclRef;
    }

    private WTAclEntry getAdHocEntry( AdHocControlled controlled, WTPrincipalReference principalRef, String ownerKey )
        throws WTException
    {
        WTAclEntry entry = null;
        AclEntrySet entrySet = controlled.getEntrySet();
        if(entrySet == null || entrySet.isEmpty() || !entrySet.hasPositiveMask(principalRef))
            return entry;
        QuerySpec qs = new QuerySpec();
        qs.appendClassList(WTAclEntry.class, true);
        qs.appendClassList(AclEntryLink.class, false);
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=", ownerKey), FROM_INDEX);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key", "=", principalRef.getKey()), FROM_INDEX);
        QueryResult qr = PersistenceServerHelper.manager.expand(controlled, "entry", qs, true);
        // A principal has at most one entry per object and owner key. No match returns null, and
        // more than one match is an error.
        if(qr.size() == 1)
            entry = (WTAclEntry)qr.nextElement();
        else
        if(qr.size() > 0)
            throw new AdHocAclException("Internal error: Multiple ad hoc access control rules found for " + principalRef + " with owner key " + ownerKey);
        return entry;
    }

    private static Map<AdministrativeLockType, Long> getAdministrativeLockMasks()
        throws WTException
    {
        HashMap defaultMapping = new HashMap(1);
        // This map is the default handed to getMapping; the configured property values are what
        // get parsed below. Each value is a comma-separated list of permission keys.
        defaultMapping.put(AdministrativeLockType.PRODUCT_DESIGN_PACKAGE, "0,9,10");
        Map map = AdministrativeLockServerHelper.getMapping(AdministrativeLockServerHelper.PropertyServiceKey.ACCESS, defaultMapping);
        Map lockMasks = new HashMap(map.size());
        Iterator mappingIter = map.entrySet().iterator();
        do
        {
            if(!mappingIter.hasNext())
                break;
            Map.Entry entry = (Map.Entry)mappingIter.next();
            String permissionKeys[] = ((String)entry.getValue()).split(",");
            AccessPermissionSet lockPermissions = new AccessPermissionSet();
            String keys[] = permissionKeys;
            int i = keys.length;
            for(int j = 0; j < i; j++)
            {
                String key = keys[j];
                String trimmedKey = key.trim();
                // Empty keys are skipped, so "0,,9" or a trailing comma is tolerated. Any other
                // unknown key is logged and rethrown, which fails the whole map.
                if(!trimmedKey.isEmpty())
                    try
                    {
                        AccessPermission permission = AccessPermission.toAccessPermission(trimmedKey);
                        lockPermissions.add(permission);
                    }
                    catch(WTInvalidParameterException e)
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("StandardAccessControlManager fatal error: The property for administrative lock \"");
                        sb.append(((AdministrativeLockType)entry.getKey()).toString());
                        sb.append("\" contains invalid permission key \"");
                        sb.append(trimmedKey);
                        sb.append("\". ");
                        sb.append("No such permission exists.");
                        REPORT_LOGGER.error(sb.toString());
                        throw e;
                    }
            }

            // Each lock type maps to the net mask of its parsed permissions.
            lockMasks.put(entry.getKey(), Long.valueOf(lockPermissions.getNetPermissionMask()));
        } while(true);
        return lockMasks;
    }

    private static AccessPermission getModifySecurityLabelPermission( String permissionKey )
    {
        AccessPermission permission = null;
        try
        {
            permission = AccessPermission.toAccessPermission(permissionKey);
        }
        catch(WTInvalidParameterException e)
        {
            // An unknown key is logged before being rethrown to the caller.
            SECURITY_LABELS_LOGGER.error((new StringBuilder()).append("StandardAccessControlManager fatal error: The wt.access.modifySecurityLabelsPermission property contains an invalid permission key \"").append(permissionKey).append("\". ").append("A permission does not exist for this key.").toString());
            throw e;
        }
        return permission;
    }

    private long getApplicablePermissionsMask( Object object )
        throws WTException
    {
        long mask = 0L;
        // Objects that are not AccessControlled get a mask of 0.
        if(object instanceof AccessControlled)
        {
            // Folders in containers that let users configure access get every permission
            boolean useApplicablePermissions = true;
            if(object instanceof Folder)
            {
                WTContainer container = WTContainerServerHelper.getContainer((WTContained)object, true);
                if(container instanceof ContainerTeamManaged)
                {
                    ContainerTeamManaged teamManaged = (ContainerTeamManaged)container;
                    useApplicablePermissions = !teamManaged.isAllowUserToConfigureAccess();
                }
            }
            // All other folders, and every other AccessControlled object, use the permissions
            // applicable to their class.
            if(useApplicablePermissions)
            {
                AccessPermissionSet applicableSet = AccessControlHelper.getApplicablePermissions(object.getClass());
                mask = applicableSet.getPermissionMask();
            } else
            {
                mask = AccessPermissionSet.ALL_PERMISSIONS;
            }
        }
        return mask;
    }

    private WTPrincipal getCurrentPrincipal()
        throws WTException
    {
        // The effective principal takes precedence over the session principal. If both are null,
        // an AccessControlException is thrown.
        WTPrincipal principal = SessionContext.getEffectivePrincipal();
        if(principal == null)
            principal = SessionHelper.manager.getPrincipal();
        if(principal == null)
            throw new AccessControlException(null, "wt.access.accessResource", accessResource.PRINCIPAL_NOT_SET, null);
        else
            return principal;
    }

    private Set<Long> getDomainsForAPRsUsingRolePrincipals( Set<WTRolePrincipal> rolePrincipals )
        throws WTException
    {
        QuerySpec qs = new QuerySpec();
        try
        {
            qs.setDistinct(true);
        }
        catch(WTPropertyVetoException e)
        {
            // A veto from setDistinct is rethrown as a checked WTException.
            throw new WTException(e);
        }
        qs.appendClassList(AccessPolicyRule.class, false);
        qs.appendClassList(WTAclEntry.class, false);
        // Only the rule selector's owner id is selected, with distinct rows. The result is the set
        // of domain ids that own a matching rule.
        qs.appendSelectAttribute("selector.ownerRef.key.id", FROM_INDEX[0], false);
        // This joins each rule to the entries whose ACL reference is the rule's own id.
        qs.appendSearchCondition(new SearchCondition(AccessPolicyRule.class, "thePersistInfo.theObjectIdentifier.id", WTAclEntry.class, "aclReference.key.id"));
        qs.appendAnd();
        qs.appendSearchCondition(getRolePrincipalQS(rolePrincipals), 1, 0);
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        return getDomainIdsFromResults(qr);
    }

    private Set<Long> getDomainIdsFromResults( QueryResult qr )
        throws WTException
    {
        HashSet domainIds = new HashSet(qr.size());
        while(qr.hasMoreElements()) 
        {
            Object row[] = (Object[])qr.nextElement();
            // Column 0 of each row holds the id as a BigDecimal. Duplicate ids collapse in the
            // set.
            long domainId = ((BigDecimal)row[0]).longValue();
            domainIds.add(new Long(domainId));
        }
        return domainIds;
    }

    private Set<AdminDomainRef> getDomainsUsingRolePrincipals( Iterator<WTKeyedMap.WTEntry> iterator, Set<WTRolePrincipal> rolePrincipals )
        throws WTException
    {
        // The rule domains are queried once, before the loop, even when the iterator is empty.
        Set<Long> ruleDomainIds = getDomainsForAPRsUsingRolePrincipals(rolePrincipals);
        HashSet domainRefs = new HashSet();
        while(iterator.hasNext()) 
        {
            WTKeyedMap.WTEntry containerEntry = iterator.next();
            WTContainerRef containerRef = (WTContainerRef)containerEntry.getKeyAsReference();
            EnumeratorVector domainEnum = AdministrativeDomainHelper.manager.allDomainRefs(containerRef, false);
            while(domainEnum.hasMoreElements()) 
            {
                AdminDomainRef domainRef = (AdminDomainRef)domainEnum.nextElement();
                long ancestorIds[] = AdministrativeDomainServerHelper.manager.getAncestorDomainIds(domainRef);
                int i = ancestorIds.length;
                int j = 0;
                while(j < i) 
                {
                    long ancestorId = ancestorIds[j];
                    // A domain is kept once any one of its ancestor ids belongs to a rule domain.
                    // The break stops the scan at the first match, so each domain is added once.
                    if(ruleDomainIds.contains(new Long(ancestorId)))
                    {
                        domainRefs.add(domainRef);
                        break;
                    }
                    j++;
                }
            }
        }
        return domainRefs;
    }

    /**
     * Builds one row per principal with the permissions it is granted and, where the caller may
     * change permissions, those the caller can still edit. Rows that end early keep only the
     * granted set and get no editable set. Excluded-role rows come from the policy entries alone.
     */
    private Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowData(WTPrincipal principal, AccessControlled controlled,
            WTCollection rowPrincipals, WTCollection excludedRoles, String owner, boolean applyDataSharingRestrictions, boolean principalsInflated)
            throws WTException {
        // ad hoc permission masks combined per principal reference
        HashMap adHocMasks = null;
        AclEntrySet policyEntrySet = null;
        AclEntrySet rebuiltEntrySet = null;
        AclEntrySet adHocEntrySet = null;
        EnumeratorVector wtAclEntries = null;
        WTKeyedHashMap access = null;
        // Granted and editable sets are trimmed to these bits, except for a full -1 grant.
        long applicablePermissionsMask = getApplicablePermissionsMask(controlled);
        Map<AccessTableRowPrincipal, AccessTableRowPermissions> permissionsMap = new HashMap<>();
        // References are built from object identifiers when the principals were inflated here or
        // by the caller.
        boolean referenceByObjectIdentifier = principalsInflated;
        AccessPermissionSet accessPermissionSet;
        // The caller's collection is copied before inflating, so it is never changed.
        if (rowPrincipals != null && !CollectionsHelper.isInflated(rowPrincipals)) {
            rowPrincipals = new WTHashSet(rowPrincipals);
            CollectionsServerHelper.inflate(rowPrincipals);
            referenceByObjectIdentifier = true;
        }
        if (controlled instanceof AdHocControlled) {
            // The caller needs CHANGE_PERMISSIONS to edit anything. Without it the set stays empty
            // and every row gets a granted set only.
            long permissionMask = getNetPermissionMask(principal, controlled, SessionServerHelper.manager.isAccessEnforced(), true);
            if ((permissionMask & CHANGE_PERMISSIONS_MASK) != CHANGE_PERMISSIONS_MASK) {
                accessPermissionSet = new AccessPermissionSet();
            } else {
                // -1 means every bit is set. ALL is added explicitly because masking with the
                // applicable permissions may drop it.
                boolean allGranted = permissionMask == -1;
                accessPermissionSet = new AccessPermissionSet(permissionMask & applicablePermissionsMask);
                if (allGranted) {
                    accessPermissionSet.add(AccessPermission.ALL);
                }
            }
        } else {
            accessPermissionSet = new AccessPermissionSet();
        }
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("getAccessTableRowData: '" + principal.getName() + "' editable permissions for " + IdentityFactory.getDisplayIdentity(controlled) + ", ad hoc owner " + owner);
        }
        if (API_EXECUTION_LOGGER.isTraceEnabled()) {
            API_EXECUTION_LOGGER.trace("   applicable permissions authorized to edit = " + accessPermissionSet.getDisplay());
        }
        // On read-only shared objects, only the read-only share permissions stay editable.
        if (applyDataSharingRestrictions && !accessPermissionSet.isEmpty() && (controlled instanceof WTContained) && DataSharingHelper.service.isSharingReadOnly((WTContained) controlled)) {
            accessPermissionSet = accessPermissionSet.getIntersection(AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS);
            if (API_EXECUTION_LOGGER.isTraceEnabled()) {
                API_EXECUTION_LOGGER.trace("   filtered for sharing = " + accessPermissionSet.getDisplay());
            }
        }
        boolean editable = !accessPermissionSet.isEmpty();
        if (editable) {
            if (rowPrincipals != null) {
                // Visibility of each row principal to the caller. A FALSE entry leaves that row
                // without an editable set.
                access = getAccess(principal, rowPrincipals, AccessPermission.READ);
            }
            PolicyAcl policyAcl = getPolicyAcl(controlled);
            if (policyAcl == null) {
                policyEntrySet = null;
            } else {
                policyEntrySet = policyAcl.getEntrySet();
            }
            if (controlled instanceof AdHocControlled) {
                adHocEntrySet = ((AdHocControlled) controlled).getEntrySet();
                if (adHocEntrySet != null && !adHocEntrySet.isEmpty()) {
                    // Stored objects read their entries through the entry links. Unsaved objects
                    // validate the set and use its pending entries.
                    if (PersistenceHelper.isPersistent(controlled)) {
                        QueryResult expand = PersistenceServerHelper.manager.expand((Persistable) controlled, "entry", AclEntryLink.class, true);
                        wtAclEntries = new EnumeratorVector();
                        while (expand.hasMoreElements()) {
                            wtAclEntries.add(expand.nextElement());
                        }
                    } else {
                        adHocEntrySet.validate();
                        wtAclEntries = adHocEntrySet.getPendingEntries();
                    }
                }
            }
        }
        // Enforcement is off while rows are evaluated and is restored in finally. The earlier
        // state is still passed on, so net masks are computed as the caller would see them.
        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            if (rowPrincipals != null) {
                Iterator persistableIterator = rowPrincipals.persistableIterator();
                while (persistableIterator.hasNext()) {
                    WTPrincipal rowPrincipal = (WTPrincipal) persistableIterator.next();
                    WTPrincipalReference rowReference = referenceByObjectIdentifier ? WTPrincipalReference.newWTPrincipalReference(PersistenceHelper.getObjectIdentifier(rowPrincipal)) : WTPrincipalReference.newWTPrincipalReference(rowPrincipal);
                    long netPermissionMask = getNetPermissionMask(rowPrincipal, controlled, isAccessEnforced, false);
                    // -1 is kept whole so a full grant is not cut down to the applicable bits.
                    if (netPermissionMask != -1) {
                        netPermissionMask &= applicablePermissionsMask;
                    }
                    AccessPermissionSet grantedSet = new AccessPermissionSet(netPermissionMask);
                    AccessTableRowPrincipal accessTableRowPrincipal = new AccessTableRowPrincipal(rowReference, false);
                    AccessTableRowPermissions accessTableRowPermissions = new AccessTableRowPermissions(grantedSet);
                    // The row is stored before the editable checks, so every continue below still
                    // leaves a row with its granted set.
                    permissionsMap.put(accessTableRowPrincipal, accessTableRowPermissions);
                    if (API_EXECUTION_LOGGER.isTraceEnabled()) {
                        API_EXECUTION_LOGGER.trace(new StringBuilder().append("-> checking permissions for ").append(rowPrincipal.getName()).append("(").append(rowReference).append(")").append("\n   granted = ").append(grantedSet.getDisplay()).toString());
                    }
                    if (!editable) {
                        API_EXECUTION_LOGGER.trace("<- editable = []");
                    } else {
                        if (((Boolean) access.get(rowPrincipal)).equals(Boolean.FALSE)) {
                            API_EXECUTION_LOGGER.trace("<- editable = [], no access to principal");
                        } else {
                            long editableMask = accessPermissionSet.getPermissionMask();
                            long policyGranted = 0;
                            long policyDenied = 0;
                            API_EXECUTION_LOGGER.trace("   checking policy rights");
                            if (policyEntrySet != null) {
                                // Index 0 holds the granted bits and index 1 the absolutely denied
                                // bits for the row principal.
                                long[] permissionMasks = policyEntrySet.getPermissionMasks(rowPrincipal);
                                policyGranted = permissionMasks[0];
                                policyDenied = permissionMasks[1];
                                if (controlled instanceof Ownable) {
                                    API_EXECUTION_LOGGER.trace("   object is ownable - check for owner rights");
                                    if (OwnershipHelper.isOwnedBy((Ownable) controlled, rowPrincipal)) {
                                        API_EXECUTION_LOGGER.trace("   object is indeed owned by principal");
                                        // Owner rights in the policy count as granted when the row
                                        // principal owns the object.
                                        policyGranted |= policyEntrySet.getOwnerPermissionMask();
                                    }
                                }
                                // When policy grants or denies everything, nothing is left to
                                // edit.
                                if (policyGranted == -1 || policyDenied == -1) {
                                    API_EXECUTION_LOGGER.trace("<- editable = [], after removing policy permissions");
                                    continue;
                                }
                                if (API_EXECUTION_LOGGER.isTraceEnabled()) {
                                    if (policyGranted != 0) {
                                        API_EXECUTION_LOGGER.trace("   granted via policy entries = " + new AccessPermissionSet(policyGranted).getDisplay());
                                    }
                                    if (policyDenied != 0) {
                                        API_EXECUTION_LOGGER.trace("   absolutely denied via policy entries = " + new AccessPermissionSet(policyDenied).getDisplay());
                                    }
                                }
                                // x ^ -1 equals ~x, so bits granted or absolutely denied by policy
                                // are dropped. For example, editable 0b0111 with granted 0b0001
                                // and denied 0b0100 leaves 0b0010.
                                editableMask &= (policyGranted | policyDenied) ^ -1;
                            }
                            boolean ownerHasFullControl = false;
                            long otherOwnersMask = 0;
                            if (editableMask != 0 && adHocEntrySet != null) {
                                // Built once and reused for every row. Entries for the same
                                // principal are OR-ed whoever owns them, so 0b0011 and 0b0100 give
                                // 0b0111.
                                if (adHocMasks == null) {
                                    adHocMasks = new HashMap<>();
                                    Iterator entries = wtAclEntries.iterator();
                                    while (entries.hasNext()) {
                                        WTAclEntry entry = (WTAclEntry) entries.next();
                                        WTPrincipalReference principalReference = entry.getPrincipalReference();
                                        long entryMask = entry.getPermissionMask();
                                        Long existingMask = (Long) adHocMasks.get(principalReference);
                                        if (existingMask != null) {
                                            entryMask |= existingMask;
                                        }
                                        adHocMasks.put(principalReference, new Long(entryMask));
                                    }
                                }
                                API_EXECUTION_LOGGER.trace("   checking ad hoc rights");
                                Long adHocMask = (Long) adHocMasks.get(rowReference);
                                long adHocMaskValue = adHocMask == null ? 0 : adHocMask;
                                // Splits this principal's entries into the owner's entries and
                                // everyone else's. Only an owner entry of -1 marks full control.
                                if (adHocMaskValue != 0) {
                                    Iterator entries = wtAclEntries.iterator();
                                    while (entries.hasNext()) {
                                        WTAclEntry entry = (WTAclEntry) entries.next();
                                        if (entry.getPrincipalReference().equals(rowReference)) {
                                            String entryOwner = entry.getOwner();
                                            long entryMask = entry.getPermissionMask();
                                            if (entryOwner.equals(owner)) {
                                                if (entryMask == -1) {
                                                    ownerHasFullControl = true;
                                                }
                                            } else {
                                                otherOwnersMask |= entryMask;
                                            }
                                        }
                                    }
                                }
                                long otherAdHocMask;
                                // Equal masks mean the owner's entries add nothing beyond the
                                // other owners' entries, so the stored set already shows what
                                // others grant. Otherwise a copy is built without the owner's
                                // share.
                                if (adHocMaskValue != otherOwnersMask) {
                                    // rebuild the ad hoc entries without this owner's grants to the row principal
                                    if (rebuiltEntrySet == null) {
                                        rebuiltEntrySet = new AclEntrySet();
                                    }
                                    Iterator references = adHocMasks.keySet().iterator();
                                    while (references.hasNext()) {
                                        WTPrincipalReference reference = (WTPrincipalReference) references.next();
                                        if (!reference.equals(rowReference)) {
                                            rebuiltEntrySet.setPositiveEntry(reference, ((Long) adHocMasks.get(reference)).longValue());
                                        } else if (otherOwnersMask != 0) {
                                            rebuiltEntrySet.setPositiveEntry(reference, false, otherOwnersMask);
                                        } else {
                                            rebuiltEntrySet.removePositiveEntry(reference, false);
                                        }
                                    }
                                    // What the row principal would still get from ad hoc entries
                                    // if this owner's grants were gone. Those permissions are not
                                    // editable by the owner.
                                    otherAdHocMask = rebuiltEntrySet.getPermissionMask(rowPrincipal);
                                } else {
                                    otherAdHocMask = adHocEntrySet.getPermissionMask(rowPrincipal);
                                }
                                // Other ad hoc entries already give everything, so nothing is
                                // editable.
                                if (otherAdHocMask == -1) {
                                    API_EXECUTION_LOGGER.trace("<- editable = [], after removing ad hoc permissions");
                                    continue;
                                }
                                if (otherAdHocMask != 0 && API_EXECUTION_LOGGER.isTraceEnabled()) {
                                    API_EXECUTION_LOGGER.trace("   granted via other ad hoc entries = " + new AccessPermissionSet(otherAdHocMask).getDisplay());
                                }
                                editableMask &= otherAdHocMask ^ -1;
                            }
                            // Applies only when the row principal lacks ADMINISTRATIVE. Under an
                            // enforced lock, editing is limited to the lock's mask plus
                            // ADMINISTRATIVE. No mask, or a mask of ALL, leaves editing open.
                            if ((controlled instanceof AdministrativelyLockable) && (netPermissionMask & ADMINISTRATIVE_MASK) != ADMINISTRATIVE_MASK) {
                                AdministrativeLockType administrativeLock = AdministrativeLockHelper.getAdministrativeLock((AdministrativelyLockable) controlled);
                                if (administrativeLock != null && SessionServerHelper.manager.isAdministrativeLockEnforced(administrativeLock)) {
                                    Long lockMask = ADMIN_LOCK_MASKS.get(administrativeLock);
                                    if (lockMask != null && lockMask.longValue() != ALL_MASK) {
                                        editableMask &= lockMask | ADMINISTRATIVE_MASK;
                                    }
                                }
                            }
                            // The owner's own entry grants full control while policy denies some
                            // bits. The row then shows ALL as editable and is flagged as mixed.
                            boolean mixedFullControl = ownerHasFullControl && policyDenied != 0;
                            accessTableRowPermissions.setMixedFullControl(mixedFullControl);
                            AccessPermissionSet editableSet;
                            if (mixedFullControl) {
                                editableSet = new AccessPermissionSet(AccessPermission.ALL);
                            } else {
                                editableSet = new AccessPermissionSet(editableMask);
                                // ALL becomes editable only when the caller may edit ALL and
                                // policy denies nothing for this principal.
                                if (policyDenied == 0 && accessPermissionSet.contains(AccessPermission.ALL)) {
                                    editableSet.add(AccessPermission.ALL);
                                }
                            }
                            accessTableRowPermissions.setEditablePermissionSet(editableSet);
                            if (API_EXECUTION_LOGGER.isTraceEnabled()) {
                                API_EXECUTION_LOGGER.trace("<- editable = " + editableSet.getDisplay() + ", mixed " + "Full Control (All)" + " = " + mixedFullControl);
                            }
                        }
                    }
                }
            }
            // Excluded-role rows are flagged true. Granted bits minus those in masks 1 and 2 are
            // shown, with no editable set.
            if (excludedRoles != null) {
                if (policyEntrySet == null) {
                    policyEntrySet = getPolicyAcl(controlled).getEntrySet();
                }
                Iterator excludedIterator = excludedRoles.iterator();
                while (excludedIterator.hasNext()) {
                    WTPrincipalReference excludedReference = (WTPrincipalReference) excludedIterator.next();
                    long[] excludedMasks = policyEntrySet.getPermissionMasks(excludedReference, true);
                    long grantedMask = excludedMasks[0] & ~(excludedMasks[1] | excludedMasks[2]);
                    AccessPermissionSet excludedSet = new AccessPermissionSet(grantedMask);
                    AccessTableRowPermissions excludedPermissions = new AccessTableRowPermissions(excludedSet);
                    permissionsMap.put(new AccessTableRowPrincipal(excludedReference, true), excludedPermissions);
                }
            }
            return permissionsMap;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

    /**
     * Rows for every principal named by policy entries or by the object's ad hoc entries, plus the
     * all-except principals of the policy. Deleted principals are left out, and an empty map is
     * returned when none remain.
     */
    private Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowDataForRules(WTPrincipal principal, AccessControlled controlled,
            String owner, boolean applyDataSharingRestrictions) throws WTException {
        WTHashSet principalReferences = new WTHashSet();
        WTHashSet allExceptReferences = new WTHashSet();
        PolicyAcl policyAcl = getPolicyAcl(controlled);
        AclEntrySet entrySet = policyAcl == null ? null : policyAcl.getEntrySet();
        if (entrySet != null && !entrySet.isEmpty()) {
            entrySet.addPrincipalReferences(principalReferences);
            entrySet.addAllExceptPrincipalReferences(allExceptReferences);
        }
        if (controlled instanceof AdHocControlled) {
            AdHocControlled adHocControlled = (AdHocControlled) controlled;
            if (AccessControlHelper.hasPermissions(adHocControlled)) {
                adHocControlled.getEntrySet().addPrincipalReferences(principalReferences);
            }
        }
        WTHashSet deletedReferences = null;
        // Inflated here, so the call below passes principalsInflated as true.
        CollectionsServerHelper.inflate(principalReferences);
        for (WTPrincipalReference reference : (Iterable<WTPrincipalReference>) principalReferences) {
            if (isPrincipalDeleted(reference)) {
                if (deletedReferences == null) {
                    deletedReferences = new WTHashSet();
                }
                deletedReferences.add(reference);
            }
        }
        // Removal happens after the scan so the set is not changed while it is being iterated.
        if (deletedReferences != null) {
            for (WTPrincipalReference deletedReference : (Iterable<WTPrincipalReference>) deletedReferences) {
                principalReferences.remove(deletedReference);
            }
        }
        return (principalReferences.isEmpty() && allExceptReferences.isEmpty()) ? new HashMap<>() : getAccessTableRowData(principal, controlled, principalReferences, allExceptReferences, owner, applyDataSharingRestrictions, true);
    }

    /**
     * Tries the external identifier first, then the one for the persisted type, and finally
     * returns the input unchanged. Null gives null.
     */
    private String displayTypeIdentifier(String typeIdentifier) throws WTException {
        if (typeIdentifier == null) {
            return null;
        }
        String externalTypeIdentifier = TypedUtility.getExternalTypeIdentifier(typeIdentifier);
        if (externalTypeIdentifier == null) {
            String persistedType = TypedUtility.getPersistedType(typeIdentifier);
            if (persistedType != null) {
                externalTypeIdentifier = TypedUtility.getExternalTypeIdentifier(persistedType);
            }
        }
        if (externalTypeIdentifier == null) {
            externalTypeIdentifier = typeIdentifier;
        }
        return externalTypeIdentifier;
    }

    /**
     * Log text for an object. Locale.US keeps the state name the same in every log. A null domain
     * or state prints as "null".
     */
    private StringBuffer getObjectDetails(Object object) {
        StringBuffer stringBuffer = new StringBuffer();
        if (object == null) {
            stringBuffer.append("   null");
        } else {
            stringBuffer.append("   type = ");
            String externalTypeIdentifier = TypedUtility.getExternalTypeIdentifier(object);
            if (externalTypeIdentifier == null) {
                externalTypeIdentifier = "<type unavailable>";
            }
            stringBuffer.append(externalTypeIdentifier);
            if (object instanceof PolicyAccessControlled) {
                AdminDomainRef domainRef = ((PolicyAccessControlled) object).getDomainRef();
                stringBuffer.append(", domain = ");
                if (domainRef != null) {
                    stringBuffer.append(AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef));
                    stringBuffer.append(" (");
                    stringBuffer.append(domainRef);
                    stringBuffer.append(")");
                } else {
                    stringBuffer.append(domainRef);
                }
            }
            if (object instanceof LifeCycleManaged) {
                stringBuffer.append(", state = ");
                State lifeCycleState = ((LifeCycleManaged) object).getLifeCycleState();
                if (lifeCycleState != null) {
                    stringBuffer.append(lifeCycleState.getDisplay(Locale.US));
                } else {
                    stringBuffer.append(lifeCycleState);
                }
            }
        }
        return stringBuffer;
    }

    /**
     * Maps each principal reference to the OR of the masks of every role whose list holds it. A
     * reference under roles with 0b01 and 0b10 gets 0b11. Roles missing from map are skipped.
     */
    private HashMap getPermissionMap(AdHocAclSpec adHocAclSpec, Map map) throws WTException {
        HashMap hashMap = new HashMap();
        Enumeration roles = adHocAclSpec.getRoles();
        while (roles.hasMoreElements()) {
            Role role = (Role) roles.nextElement();
            long rolePermissionMask = adHocAclSpec.getRolePermissionMask(role);
            List list = (List) map.get(role);
            if (list != null) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    WTPrincipalReference reference = (WTPrincipalReference) iterator.next();
                    // Dynamic role principals are rejected, and the whole call fails on the first
                    // one.
                    if (reference.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
                        API_PARAMETERS_LOGGER.error("setPermissions: \"principal_maps\" cannot contain a dynamic role");
                        Object[] params = {"principal_maps", reference};
                        throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, params);
                    }
                    Long mask = (Long) hashMap.get(reference);
                    if (mask == null) {
                        hashMap.put(reference, new Long(rolePermissionMask));
                    } else {
                        hashMap.put(reference, new Long(mask | rolePermissionMask));
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * Same merge, but each reference gets one WTAclEntry owned by owner. Later roles widen that
     * entry's mask in place.
     */
    private HashMap getPermissionMap(AdHocAclSpec adHocAclSpec, Map map, String owner) throws WTException {
        HashMap hashMap = new HashMap();
        Enumeration roles = adHocAclSpec.getRoles();
        while (roles.hasMoreElements()) {
            Role role = (Role) roles.nextElement();
            long rolePermissionMask = adHocAclSpec.getRolePermissionMask(role);
            List list = (List) map.get(role);
            if (list != null) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    WTPrincipalReference reference = (WTPrincipalReference) iterator.next();
                    if (reference.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
                        API_PARAMETERS_LOGGER.error("setPermissions: \"principal_maps\" cannot contain a dynamic role");
                        Object[] params = {"principal_maps", reference};
                        throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, params);
                    }
                    WTAclEntry entry = (WTAclEntry) hashMap.get(reference);
                    if (entry == null) {
                        try {
                            WTAclEntry newEntry = WTAclEntry.newWTAclEntry();
                            newEntry.setOwner(owner);
                            newEntry.setPrincipalReference(reference);
                            newEntry.setPermissionMask(rolePermissionMask);
                            hashMap.put(reference, newEntry);
                        } catch (WTPropertyVetoException e) {
                            // A vetoed property is rethrown as WTException.
                            throw new WTException(e);
                        }
                    } else {
                        entry.setPermissionMask(entry.getPermissionMask() | rolePermissionMask);
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * The lock counts as enforced when the object is not lockable or has no lock.
     */
    private long getNetPermissionMask(WTPrincipal principal, AccessControlled controlled, boolean accessEnforced, boolean inTransaction) throws WTException {
        boolean lockEnforced = true;
        if (controlled instanceof AdministrativelyLockable) {
            AdministrativeLockType administrativeLock = AdministrativeLockHelper.getAdministrativeLock((AdministrativelyLockable) controlled);
            if (administrativeLock != null) {
                lockEnforced = SessionServerHelper.manager.isAdministrativeLockEnforced(administrativeLock);
            }
        }
        return getNetPermissionMask(principal, controlled, accessEnforced, inTransaction, lockEnforced);
    }

    /**
     * Returns the principal's permission mask on the object, where -1 sets every bit and 0 grants
     * nothing. It always returns -1 when enforcement is off or check is false. Otherwise steps run
     * in order: policy grants, owner rights, ad hoc grants, admin lock narrowing, then security
     * label denial.
     */
    private long getNetPermissionMask(WTPrincipal principal, AccessControlled controlled, boolean check,
            boolean checkSecurityLabels, boolean checkAdminLock) throws WTException
    {
        if (enforce && check)
        {
            if (REPORT_LOGGER.isDebugEnabled())
            {
                REPORT_LOGGER.debug("=> getNetPermissionMask: " + principal.getName() + ", object = "
                        + AccessControlUtilities.getObjectString(controlled));
                REPORT_LOGGER.debug(getObjectDetails(controlled));
            }

            long policyMask = 0;
            long netMask = 0;
            // An object under neither policy nor ad hoc control gets full access unless security
            // labels are enabled and apply to it. In that case evaluation starts from -1 so only
            // labels can take access away.
            if (!(controlled instanceof PolicyAccessControlled) && !(controlled instanceof AdHocControlled))
            {
                if (!securityLabelsEnabled || !(controlled instanceof SecurityLabeled))
                {
                    return -1;
                }
                // only security labels apply, so start from full access
                netMask = -1;
            }

            // A disabled principal gets no permissions, decided before any ACL is read.
            if (principal.isDisabled())
            {
                REPORT_LOGGER.debug("<= getNetPermissionMask: [0]," + " principal is disabled");
                return 0;
            }

            // Enforcement is switched off so reading ACLs, ownership, locks and labels is not
            // itself access checked. The finally block always restores the previous setting.
            boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                REPORT_LOGGER.debug("   checking for policy access ...");
                PolicyAcl policyAcl = getPolicyAcl(controlled);
                AclEntrySet policyEntrySet = (policyAcl == null) ? null : policyAcl.getEntrySet();
                if (policyEntrySet != null)
                {
                    // masks[1] holds bits that owner and ad hoc grants may not add back. A value
                    // of -1 in either mask ends the grant steps below.
                    long masks[] = policyEntrySet.getPermissionMasks(principal);
                    netMask = masks[0];
                    policyMask = masks[1];
                    // Owner rights are skipped when everything is already granted or everything is
                    // blocked.
                    if (controlled instanceof Ownable && netMask != -1 && policyMask != -1)
                    {
                        REPORT_LOGGER.debug("   object is ownable - check for owner rights");
                        if (OwnershipHelper.isOwnedBy((Ownable) controlled, principal))
                        {
                            REPORT_LOGGER.debug("   object is indeed owned by principal");
                            // Owner rights only fill bits not in policyMask. For example,
                            // policyMask 0b0100 and owner mask 0b0110 add only 0b0010.
                            long restrictive = ~policyMask;
                            netMask |= (policyEntrySet.getOwnerPermissionMask() & restrictive);
                        }
                    }
                }

                if ((controlled instanceof AdHocControlled) && (netMask != -1) && (policyMask != -1))
                {
                    REPORT_LOGGER.debug("   checking for ad hoc access ...");
                    AclEntrySet adHocEntrySet = ((AdHocControlled) controlled).getEntrySet();
                    if (adHocEntrySet != null)
                    {
                        // An unsaved ad hoc entry set is validated before use; a persisted one is
                        // read as is.
                        if (!PersistenceHelper.isPersistent(controlled))
                        {
                            adHocEntrySet.validate();
                        }

                        if (REPORT_LOGGER.isDebugEnabled())
                        {
                            logDebugLines(REPORT_LOGGER, "   ad hoc acl = " + adHocEntrySet.getDisplay());
                        }

                        long adHocMask = adHocEntrySet.getPermissionMask(principal);
                        // Ad hoc entries cannot grant a bit that policyMask blocks.
                        adHocMask &= ~policyMask;
                        netMask |= adHocMask;
                    }
                }

                // The lock is not consulted when nothing is granted, or when the principal already
                // holds every administrative bit. Such principals keep full rights on locked
                // objects.
                if ((controlled instanceof AdministrativelyLockable) && (checkAdminLock) && (netMask != 0)
                        && ((netMask & ADMINISTRATIVE_MASK) != ADMINISTRATIVE_MASK))
                {
                    REPORT_LOGGER.debug("   checking for administrative lock restriction ...");
                    AdministrativeLockType type = AdministrativeLockHelper
                            .getAdministrativeLock((AdministrativelyLockable) controlled);
                    if (type != null)
                    {
                        REPORT_LOGGER.debug("   object is administratively locked"
                                + " - check to see if the lock is associated"
                                + " to a permission mask ...");
                        Long lockMask = ADMIN_LOCK_MASKS.get(type);
                        if (lockMask != null)
                        {
                            if (REPORT_LOGGER.isDebugEnabled())
                            {
                                logDebugLines(REPORT_LOGGER,
                                        "   lock type = "
                                                + type.getDisplay(Locale.US)
                                                + "\n"
                                                + "   permissions allowed by lock = "
                                                + new AccessPermissionSet(lockMask.longValue())
                                                        .getDisplay(Locale.US));
                            }

                            // A lock mapped to ALL leaves the mask unchanged; any other mapped
                            // lock intersects it. A lock type with no mapping restricts nothing.
                            if (lockMask.longValue() != ALL_MASK)
                            {
                                netMask &= lockMask.longValue();
                            }
                        }
                    }
                }

                if (checkSecurityLabels && netMask != 0 && (controlled instanceof SecurityLabeled))
                {
                    if (securityLabelsEnabled)
                    {
                        REPORT_LOGGER.debug("   checking for security labels ...");
                        Object objects[] = getRestrictedBySecurityLabel(principal, (SecurityLabeled) controlled);
                        // Any non-null result means a label restricts the principal, and all
                        // access is removed.
                        if (objects != null)
                        {
                            netMask = 0;
                        }
                    }
                    else if (!slConfig.isConfigurationFileFound())
                    {
                        SecurityLabels sl = ((SecurityLabeled) controlled).getSecurityLabels();

                        if (sl != null && sl.getInternalValue() != null)
                        {
                            if (SECURITY_LABELS_LOGGER.isEnabledFor(Level.ERROR))
                            {
                                SECURITY_LABELS_LOGGER
                                        .error("No security labels are configured but labels are set for object: "
                                                + AccessControlUtilities.getObjectString(controlled));
                            }
                            throw new WTRuntimeException(null, "wt.access.accessResource", accessResource.SECURITY_LABELS_CONFIG_ERROR,
                                    (Object[]) null);
                        }
                    }
                }
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(enforced);
            }

            if (REPORT_LOGGER.isDebugEnabled())
            {
                AccessPermissionSet apset = new AccessPermissionSet(netMask);
                REPORT_LOGGER.debug("<= getNetPermissionMask: " + netMask + " " + apset.getDisplay());
            }

            return netMask;
        }
        return -1;
    }

    /**
     * The policyOnly path reads only the policy ACL. It ignores ad hoc entries, ownership,
     * security labels and the session enforcement flag. A lock narrows the result only when the
     * session enforces that lock type.
     */
    private AccessPermissionSet getPermissions(WTPrincipal principal, boolean policyOnly,
            AccessControlled controlled, boolean security) throws WTException
    {
        if (principal == null)
        {
            Object args[] =
                { "principal" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        else if (controlled == null)
        {
            Object args[] =
                { "object" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        else if (controlled instanceof Persistable)
        {
            VerificationHelper.verify((Persistable) controlled);
        }

        long mask = 0;

        if (!policyOnly)
        {
            mask = getNetPermissionMask(principal, controlled, SessionServerHelper.manager.isAccessEnforced(),
                    security);
        }
        else
        {
            PolicyAcl policyAcl = getPolicyAcl(controlled);
            AclEntrySet policyEntrySet = (policyAcl == null) ? null : policyAcl.getEntrySet();
            if (policyEntrySet != null)
            {
                WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(principal);
                long masks[] = policyEntrySet.getPermissionMasks(principalRef, true);
                // Bits in masks[1] or masks[2] are removed from the grants. For example, 0b1110 &
                // ~(0b0010 | 0b0100) gives 0b1000.
                mask = masks[0] & ~(masks[1] | masks[2]);
                if ((controlled instanceof AdministrativelyLockable) && (mask != 0)
                        && ((mask & ADMINISTRATIVE_MASK) != ADMINISTRATIVE_MASK))
                {
                    AdministrativeLockType type = AdministrativeLockHelper
                            .getAdministrativeLock((AdministrativelyLockable) controlled);
                    if ((type != null) && (SessionServerHelper.manager.isAdministrativeLockEnforced(type)))
                    {
                        Long lockMask = ADMIN_LOCK_MASKS.get(type);
                        if ((lockMask != null) && (lockMask.longValue() != ALL_MASK))
                        {
                            mask &= lockMask.longValue();
                        }
                    }
                }
            }
        }

        // A mask of 0 or ALL_MASK passes through unchanged. Any other mask is trimmed to the
        // permissions that apply to the object's type.
        if ((mask != 0) && (mask != ALL_MASK))
        {
            mask &= getApplicablePermissionsMask(controlled);
        }

        // Profiling records only full evaluations, not policy-only ones.
        if (permissionsProfilingEnabled && !policyOnly)
        {
            AccessPermissionSet apset = new AccessPermissionSet(mask);
            profileGetPermissions(principal, controlled, apset);
        }

        return new AccessPermissionSet(mask);
    }

    private EnumeratorVector getPermissions(AdHocControlled controlled, WTPrincipalReference principal_ref,
            String tag) throws WTException
    {
        if (controlled == null)
        {
            Object args[] =
                { "obj" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        else if (principal_ref == null)
        {
            Object args[] =
                { "principal_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        // For a persisted object, the stored entry for this principal and tag is read. For an
        // unsaved object, the pending mask comes from the in-memory set after validation. A
        // missing entry or set yields an empty vector.
        if (PersistenceHelper.isPersistent(controlled))
        {
            WTAclEntry entry = getAdHocEntry(controlled, principal_ref, tag);
            if (entry == null)
            {
                return new EnumeratorVector();
            }
            else
            {
                long mask = entry.getPermissionMask();
                if ((mask != 0) && (mask != ALL_MASK))
                {
                    mask &= getApplicablePermissionsMask(controlled);
                }
                return AccessPermission.getPermissions(mask);
            }
        }
        else
        {
            AclEntrySet set = controlled.getEntrySet();
            if (set == null)
            {
                return new EnumeratorVector();
            }
            else
            {
                set.validate();
                long mask = set.getPendingMask(principal_ref, tag);
                if ((mask != 0) && (mask != ALL_MASK))
                {
                    mask &= getApplicablePermissionsMask(controlled);
                }
                return AccessPermission.getPermissions(mask);
            }
        }
    }

    /**
     * Maps each AccessControlled member of objects to its permission set; other members are left
     * out. References that are not inflated are inflated in a copy. The result keys are deflated
     * again before return, to match the input form.
     */
    private WTKeyedHashMap _getPermissions(WTPrincipal principal, WTCollection objects, boolean profile)
            throws WTException
    {
        boolean profileLocal = permissionsProfilingEnabled && profile;

        if (principal == null)
        {
            Object args[] =
                { "principal" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        else if (objects == null)
        {
            Object args[] =
                { "objects" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        WTCollection controlledObjects = objects.subCollection(AccessControlled.class);
        VerificationHelper.verify(controlledObjects);

        boolean deflate = !CollectionsHelper.isInflated(objects);
        if (deflate)
        {
            WTCollection headerSet = new WTHashSet(controlledObjects);
            CollectionsServerHelper.inflate(headerSet);
            controlledObjects = headerSet;
        }

        // The enforcement flag is read once and applied to every object in the loop.
        boolean ace = SessionServerHelper.manager.isAccessEnforced();

        WTKeyedHashMap results = new WTKeyedHashMap(controlledObjects.size());

        for (Iterator it = controlledObjects.persistableIterator(); it.hasNext();)
        {
            AccessControlled controlled = (AccessControlled) it.next();
            long mask = getNetPermissionMask(principal, controlled, ace, true);

            if ((mask != 0) && (mask != ALL_MASK))
            {
                mask &= getApplicablePermissionsMask(controlled);
            }

            results.put(controlled, new AccessPermissionSet(mask));

            if (profileLocal)
            {
                profileGetPermissions(principal, controlled, new AccessPermissionSet(mask));
            }
        }

        if (deflate)
        {
            results.wtKeySet().deflate();
        }

        return results;
    }

    protected AccessPermissionSet getPermissionsForType(String type_id) throws WTException
    {
        // The class name is the text before the first '|'. For example, "a.B|x" gives "a.B"; a
        // string without '|' is used whole.
        int index = type_id.indexOf('|');
        String className = (index < 0) ? type_id : type_id.substring(0, index);

        AccessPermissionSet apset = null;

        // TOP_CLASS gets all permissions without loading any class.
        if (AccessSelector.TOP_CLASS.equals(className))
        {
            apset = new AccessPermissionSet(AccessPermissionSet.ALL_PERMISSIONS);
        }
        else
        {
            Class persistClass = null;
            try
            {
                persistClass = Class.forName(className);
                apset = AccessControlHelper.getApplicablePermissions(persistClass);
            }
            catch (ClassNotFoundException cnf)
            {
                // An unloadable class name is reported as a WTException.
                throw new WTException(cnf);
            }
        }

        return apset;
    }

    private QueryResult getPolicyEntries(AccessPolicyRule rule, WTPrincipalReference principal_ref,
            boolean allExceptPrincipal) throws WTException
    {
        QuerySpec qs = new QuerySpec();
        // Index 0 refers to WTAclEntry, the first class appended below.
        int[] fromIndex = FROM_INDEX;

        qs.appendClassList(WTAclEntry.class, true);
        qs.appendClassList(AclEntryLink.class, false);

        SearchCondition sc = new SearchCondition(WTAclEntry.class, "owner", "=", "0");
        qs.appendWhere(sc, fromIndex);

        qs.appendAnd();

        sc = new SearchCondition(WTAclEntry.class, "principalReference.key", "=", principal_ref
                .getKey());
        qs.appendWhere(sc, fromIndex);

        qs.appendAnd();

        sc = new SearchCondition(WTAclEntry.class, "allExceptPrincipal", allExceptPrincipal ? "TRUE" : "FALSE");
        qs.appendWhere(sc, fromIndex);

        // Only entries linked to the rule through the "entry" role and matching the principal and
        // the allExceptPrincipal flag are returned.
        return PersistenceServerHelper.manager.expand(rule, "entry", qs, true);
    }

    private Object getReferencedObject(ObjectReference obj_ref) throws WTException
    {
        Object object = null;
        // An inflated reference yields its held object directly. Otherwise the shared resolver is
        // tried first, then a new reference, and the object is read with enforcement off.
        if ((obj_ref).isObjectInflated())
        {
            object = (obj_ref).getObject();
        }
        else
        {
            ObjectReference ref = (ObjectReference) REF_RESOLVER.getReference((obj_ref).getKey());
            if (ref == null)
            {
                ref = ObjectReference.newObjectReference(obj_ref);
            }

            boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                object = ref.getObject();
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(enforced);
            }
        }
        return object;
    }

    private SearchCondition getRolePrincipalQS(Set<WTRolePrincipal> principalSet) throws WTException
    {
        SearchCondition sc = null;
        Object[] individuals = null;

        individuals = principalSet.toArray();

        // The set must not be empty. One role uses an equality match; otherwise the first two ids
        // form an IN list.
        if (principalSet.size() == 1)
        {
            sc = new SearchCondition(WTAclEntry.class, "principalReference.key.id", "=",
                    PersistenceHelper.getObjectIdentifier((WTRolePrincipal) individuals[0]).getId());
        }
        else
        {
            // This logic is assuming the size of the set to be at most 2
            long[] roleIDs = new long[2];
            roleIDs[0] = PersistenceHelper.getObjectIdentifier((WTRolePrincipal) individuals[0]).getId();
            roleIDs[1] = PersistenceHelper.getObjectIdentifier((WTRolePrincipal) individuals[1]).getId();
            sc = new SearchCondition(WTAclEntry.class, "principalReference.key.id", roleIDs);
        }
        return sc;
    }

    protected AccessSelector getRuleSelector(AdminDomainRef domain_ref, String type_id, State state)
            throws WTException
    {
        return getRuleSelector(domain_ref, type_id, state, true);
    }

    /**
     * Builds a selector owned by the domain for the persisted form of type_id, with an optional
     * state. Unknown types are rejected, as are types that are neither TOP_CLASS nor
     * PolicyAccessControlled.
     */
    protected AccessSelector getRuleSelector(AdminDomainRef domain_ref, String type_id, State state,
            boolean allowExternal) throws WTException
    {
        if (domain_ref == null)
        {
            Object args[] =
                { "domain_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }
        else if (type_id == null)
        {
            Object args[] =
                { "type_id" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        AccessSelector selector = AccessSelector.newAccessSelector();
        selector.setOwnerRef(domain_ref);

        boolean validType = true;
        String persistedType = null;
        String ruleType = TypedUtility.getExternalTypeIdentifier(type_id);
        if (ruleType == null)
        {
            persistedType = TypedUtility.getPersistedType(type_id);
        }
        else
        {
            // With an external id, type_id is valid only if the external id maps back to exactly
            // type_id.
            validType = type_id.equals(TypedUtility.getPersistedType(ruleType));
            // With allowExternal false, type_id is kept even when the round trip fails. With it
            // true, a failed round trip leaves persistedType null and is rejected below.
            if (!allowExternal || validType)
            {
                persistedType = type_id;
            }
        }

        // A type that failed the round trip skips the PolicyAccessControlled check, which is only
        // reachable when allowExternal is false.
        if (persistedType == null
                || !(!validType || AccessSelector.TOP_CLASS.equals(persistedType) || TypedUtility.isInstanceOf(
                        persistedType, PolicyAccessControlled.class.getName())))
        {
            if (persistedType == null)
            {
                REPORT_LOGGER.error("\"" + type_id + "\" is not a valid type.");
            }
            else
            {
                REPORT_LOGGER.error("\"" + type_id + "\" is not a PolicyAccessControlled type.");
            }
            Object args[] =
                { "type_id", type_id };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        selector.setTypeId(persistedType);
        if (state != null)
        {
            // The state is stored by its toString form; a null state leaves the selector state
            // unset.
            selector.setStateName(state.toString());
        }

        return selector;
    }

    private SecurityLabels getSecurityLabelsCookie(SecurityLabeled obj) throws WTException
    {
        // When the object has no labels, an empty SecurityLabels is created and attached. Later
        // callers then get that same instance.
        SecurityLabels sl = obj.getSecurityLabels();
        if (sl == null)
        {
            synchronized (obj)
            {
                sl = SecurityLabels.newSecurityLabels();
                obj.setSecurityLabels(sl);
                return sl;
            }

        }
        else
        {
            return sl;
        }
    }

    /**
     * Single-object check. A null user always throws. A null object is allowed unless
     * VALIDATE_ACCESS_CHECKS is set. The result is false only when enforcement is on and some
     * stage denies.
     */
    private boolean _hasAccess(WTPrincipal user, Object obj, AccessPermission permission) throws WTException {
        if (user == null) {
            Object[] args = { "user" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        if (obj == null) {
            if (VALIDATE_ACCESS_CHECKS) {
                Object[] args = { "object" };
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
            } else {
                return true;
            }
        }

        boolean enforced = SessionServerHelper.manager.isAccessEnforced();

        // A reference that is not itself AccessControlled is resolved so its target is checked. A
        // reference without a key cannot be resolved, so it is rejected.
        if ((obj instanceof ObjectReference) && !(obj instanceof AccessControlled)) {
            if (((ObjectReference) obj).getKey() == null) {
                Object[] args = { "object" };
                throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.UNASSIGNED_REFERENCE, args);
            }
            obj = getReferencedObject((ObjectReference) obj);
        }

        // Persistable objects that are not AccessControlled are always allowed, but they are still
        // verified for any permission other than READ.
        if (obj instanceof Persistable) {
            if (obj instanceof AccessControlled) {
                VerificationHelper.verify((Persistable) obj);
            } else {
                if (!permission.equals(AccessPermission.READ)) {
                    VerificationHelper.verify((Persistable) obj);
                }
                return true;
            }
        } else if (!(obj instanceof AccessControlled)) {
            return true; // don't enforce access on unpersisted non-AccessControlled objects
        }

        // Both the static switch and the session flag must be on. If either is off, the check
        // falls through to the final return true.
        if (enforce && enforced) {
            long allowedMask = 0;
            boolean allow = false;
            String msg = null;
            if (REPORT_LOGGER.isDebugEnabled()) {
                msg = user.getName() + ", object = " + AccessControlUtilities.getObjectString(obj)
                        + ", permission = " + permission.getDisplay(Locale.US);
                REPORT_LOGGER.debug("=> hasAccess: " + msg);
                REPORT_LOGGER.debug(this.getObjectDetails(obj));
            }

            // deny all if principal is disabled
            if (user.isDisabled()) {
                REPORT_LOGGER.debug("<= hasAccess is false, principal is disabled");
                return false;
            }

            // With no policy or ad hoc ACL, only security labels can deny. The object starts as
            // allowed so the label stage alone decides.
            if (!(obj instanceof PolicyAccessControlled) && !(obj instanceof AdHocControlled)) {
                if (!securityLabelsEnabled || !(obj instanceof SecurityLabeled)) {
                    // no security labels to enforce and no access to check
                    return true;
                }
                // only security labels can restrict access to this object
                allow = true;
            }

            // Checks are turned off for the session while ACLs, ownership and labels are read, so
            // these lookups do not recurse into access control. The flag returned here is restored
            // in finally, even on exception.
            boolean acsEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                boolean owner = false;
                long permValue = AccessPermission.getPermissionMask(permission);

                // check policy for access.
                REPORT_LOGGER.debug("   checking for policy access ...");
                PolicyAcl acl = getPolicyAcl((AccessControlled) obj);
                AclEntrySet entrySet = acl == null ? null : acl.getEntrySet();
                if (entrySet != null) {
                    long[] masks = entrySet.getPermissionMasks(user);
                    allowedMask = masks[0];
                    // Every bit of the requested permission must be present. For example,
                    // requesting 0b0110 with allowed 0b0100 gives 0b0100 & 0b0110 = 0b0100 ≠
                    // 0b0110, so access is denied.
                    allow = (allowedMask & permValue) == permValue;
                    if (!allow) {
                        // Any overlap between masks[1] and the requested bits sets owner. That
                        // skips both the owner grant below and the ad hoc stage.
                        owner = (masks[1] & permValue) != 0;
                        if (!owner && (obj instanceof Ownable)) { // give chance for owner
                            REPORT_LOGGER.debug("   object is ownable - check for owner rights");
                            if (OwnershipHelper.isOwnedBy((Ownable) obj, user)) {
                                REPORT_LOGGER.debug("   object is indeed owned by principal");
                                // Owner permissions are added on top of the principal's policy
                                // mask, not used in its place.
                                allowedMask |= entrySet.getOwnerPermissionMask();
                                allow = (allowedMask & permValue) == permValue;
                            }
                        }
                    }
                }

                // check ad hoc if owner not granted access
                if (!allow && !owner && (obj instanceof AdHocControlled)) {
                    REPORT_LOGGER.debug("   checking for ad hoc access ...");
                    AclEntrySet aes = ((AdHocControlled) obj).getEntrySet();
                    if (aes != null) {
                        // An ad hoc entry set on an object not yet stored is validated before use.
                        if (!PersistenceHelper.isPersistent(obj)) {
                            aes.validate();
                        }
                        if (REPORT_LOGGER.isDebugEnabled()) {
                            logDebugLines(REPORT_LOGGER, "   ad hoc acl = " + aes.getDisplay());
                        }
                        allowedMask |= aes.getPermissionMask(user);
                        allow = (allowedMask & permValue) == permValue;
                    }
                }

                // if administrative access has not been allowed yet, check for an administrative lock
                if ((allow) && (obj instanceof AdministrativelyLockable) && ((allowedMask & ADMINISTRATIVE_MASK) != ADMINISTRATIVE_MASK)) {
                    REPORT_LOGGER.debug("   checking for administrative lock restriction ...");
                    AdministrativeLockType lockType = AdministrativeLockHelper
                            .getAdministrativeLock((AdministrativelyLockable) obj);

                    if (lockType != null && SessionServerHelper.manager.isAdministrativeLockEnforced(lockType)) {
                        REPORT_LOGGER.debug("   object is administratively locked - check to see if the lock is associated to a permission mask ...");
                        Long lockPermMask = ADMIN_LOCK_MASKS.get(lockType);
                        if (lockPermMask != null) {
                            if (REPORT_LOGGER.isDebugEnabled()) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("   lock type = " + lockType.getDisplay(Locale.US) + "\n");
                                sb.append("   permissions allowed by lock = "
                                        + (new AccessPermissionSet(lockPermMask.longValue())).getDisplay(Locale.US));
                                logDebugLines(REPORT_LOGGER, sb.toString());
                            }
                            // ALL_MASK leaves access unchanged. Otherwise the request must fit
                            // within both the allowed mask and the lock mask. For example, allowed
                            // 0b0011, lock 0b0001 and request 0b0010 give 0b0001 & 0b0010 = 0, so
                            // access is denied. allowedMask itself is left unchanged here.
                            if (lockPermMask != ALL_MASK) {
                                allow = ((allowedMask & lockPermMask.longValue()) & permValue) == permValue;
                            }
                        }
                    }
                }

                // if user is allowed, check security labels.
                if (allow && (obj instanceof SecurityLabeled)) {
                    if (securityLabelsEnabled) {
                        REPORT_LOGGER.debug("   checking for security labels ...");
                        // A non-null result names the label that restricts this user, so access is
                        // denied.
                        if (getRestrictedBySecurityLabel(user, (SecurityLabeled) obj) != null) {
                            allow = false;
                        }
                    } else {
                        // Labels are disabled, but the object carries label values and no labels
                        // configuration file exists. In that case the check fails with an
                        // exception instead of returning false.
                        if (!slConfig.isConfigurationFileFound()) {
                            SecurityLabels labels = ((SecurityLabeled) obj).getSecurityLabels();
                            if (labels != null && labels.getInternalValue() != null) {
                                if (SECURITY_LABELS_LOGGER.isEnabledFor(Level.ERROR)) {
                                    SECURITY_LABELS_LOGGER.error(
                                            "No security labels are configured but labels are set for object: " +
                                                    AccessControlUtilities.getObjectString(obj));
                                }
                                throw new WTRuntimeException(null, "wt.access.accessResource", accessResource.SECURITY_LABELS_CONFIG_ERROR, (Object[]) null);
                            }
                        }
                    }
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(acsEnforced);
            }

            if (statusProfilingEnabled) {
                profileHasAccess(user, obj, new AccessPermissionSet(permission), allow);
            }

            if (REPORT_LOGGER.isDebugEnabled()) {
                REPORT_LOGGER.debug("<= hasAccess is " + allow + (msg == null ? "" : ": " + msg));
            }
            return allow;
        }
        return true;
    }

    /**
     * Collection check. With checkAll false, it stops at the first denied object and returns
     * false. With checkAll true, it checks every object and throws NotAuthorizedException if any
     * is denied.
     */
    private boolean hasAccess(WTPrincipal user, WTCollection objs,
            AccessPermission permission, boolean checkAll) throws WTException {
        int countFailed = 0;
        WTArrayList oids = null;
        String msg = null;
        boolean checkSecurityLabels;

        // Only AccessControlled members are evaluated. For READ, only those members are verified.
        // For any other permission, the whole collection is verified before the empty case returns
        // true.
        WTCollection aclObjs = objs.subCollection(AccessControlled.class, true);
        if (permission.equals(AccessPermission.READ)) {
            if (aclObjs.size() == 0) {
                return true;
            } else {
                VerificationHelper.verify(aclObjs);
            }
        } else {
            VerificationHelper.verify(objs);
            if (aclObjs.size() == 0) {
                return true;
            }
        }

        if (REPORT_LOGGER.isDebugEnabled()) {
            msg = user.getName() + ", permission = " + permission.getDisplay(Locale.US)
                    + ", collection size = " + objs.size();
            REPORT_LOGGER.debug("=> hasAccess: " + msg + ", check all = " + checkAll);
        }

        // deny all if principal is disabled
        if (user.isDisabled()) {
            REPORT_LOGGER.debug("<= hasAccess is false, principal is disabled");
            return false;
        }

        boolean acsEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            long permValue = 0;
            long allowedMask = 0;
            boolean allow;
            boolean owner;

            permValue = AccessPermission.getPermissionMask(permission);
            // Inflation is done on a new WTHashSet built from the subcollection, not on the
            // subcollection itself.
            if (!CollectionsHelper.isInflated(aclObjs)) {
                WTCollection inflated = new WTHashSet(aclObjs);
                CollectionsHelper.inflate(inflated);
                aclObjs = inflated;
            }
            Iterator eObjects = aclObjs.persistableIterator();
            while (eObjects.hasNext()) {
                AccessControlled obj = (AccessControlled) eObjects.next();
                if (REPORT_LOGGER.isDebugEnabled()) {
                    REPORT_LOGGER.debug("=> hasAccess: " + user.getName() + ", object = "
                            + AccessControlUtilities.getObjectString(obj)
                            + ", permission = " + permission.getDisplay(Locale.US));
                    REPORT_LOGGER.debug(this.getObjectDetails(obj));
                }

                // allow, owner and allowedMask are reset for each object so one result cannot leak
                // into the next.
                allow = false;
                checkSecurityLabels = (obj instanceof SecurityLabeled);

                // skip if cannot be checked
                if (!(obj instanceof PolicyAccessControlled) && !(obj instanceof AdHocControlled)) {
                    // An object with no policy ACL, ad hoc ACL or labels is skipped. It does not
                    // count as a failure.
                    if (!checkSecurityLabels) {
                        continue;
                    }
                    // only security labels can restrict access to this object
                    allow = true;
                }

                // check policy for access
                owner = false;
                allowedMask = 0;
                REPORT_LOGGER.debug("   checking for policy access ...");
                PolicyAcl acl = getPolicyAcl(obj);
                AclEntrySet entrySet = acl == null ? null : acl.getEntrySet();
                if (entrySet != null) {
                    long[] masks = entrySet.getPermissionMasks(user);
                    allowedMask = masks[0];
                    allow = (allowedMask & permValue) == permValue;
                    if (!allow) {
                        owner = (masks[1] & permValue) != 0;
                        if (!owner && (obj instanceof Ownable)) {
                            REPORT_LOGGER.debug("   object is ownable - check for owner rights");
                            if (OwnershipHelper.isOwnedBy((Ownable) obj, user)) {
                                REPORT_LOGGER.debug("   object is indeed owned by principal");
                                allowedMask |= entrySet.getOwnerPermissionMask();
                                allow = (allowedMask & permValue) == permValue;
                            }
                        }
                    }
                }

                // if user is not allowed by policy, check ad hoc
                if (!allow && !owner && (obj instanceof AdHocControlled)) {
                    REPORT_LOGGER.debug("   checking for ad hoc access ...");
                    AclEntrySet aes = ((AdHocControlled) obj).getEntrySet();
                    if (aes != null) {
                        if (!PersistenceHelper.isPersistent(obj)) {
                            aes.validate();
                        }
                        if (REPORT_LOGGER.isDebugEnabled()) {
                            logDebugLines(REPORT_LOGGER, "   ad hoc acl = " + aes.getDisplay());
                        }
                        allowedMask |= aes.getPermissionMask(user);
                        allow = (allowedMask & permValue) == permValue;
                    }
                }

                // if administrative access has not been allowed yet, check for an administrative lock
                if ((allow) && (obj instanceof AdministrativelyLockable)
                        && ((allowedMask & ADMINISTRATIVE_MASK) != ADMINISTRATIVE_MASK)) {
                    REPORT_LOGGER.debug("   checking for administrative lock restriction ...");
                    AdministrativeLockType lockType = AdministrativeLockHelper
                            .getAdministrativeLock((AdministrativelyLockable) obj);

                    if (lockType != null && SessionServerHelper.manager.isAdministrativeLockEnforced(lockType)) {
                        REPORT_LOGGER.debug("   object is administratively locked - check to see if the lock is associated to a permission mask ...");
                        Long lockPermMask = ADMIN_LOCK_MASKS.get(lockType);
                        if (lockPermMask != null) {
                            if (REPORT_LOGGER.isDebugEnabled()) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("   lock type = " + lockType.getDisplay(Locale.US) + "\n");
                                sb.append("   permissions allowed by lock = "
                                        + (new AccessPermissionSet(lockPermMask.longValue())).getDisplay(Locale.US));
                                logDebugLines(REPORT_LOGGER, sb.toString());
                            }
                            if (lockPermMask != ALL_MASK) {
                                // Unlike the single-object check, the lock also narrows
                                // allowedMask here. The READ test used for the reported ids below
                                // therefore honours the lock too.
                                allowedMask &= lockPermMask.longValue();
                                allow = (allowedMask & permValue) == permValue;
                            }
                        }
                    }
                }

                // if user is allowed after checking permissions above, also check
                // security labels.
                if (allow && (obj instanceof SecurityLabeled)) {
                    if (securityLabelsEnabled) {
                        REPORT_LOGGER.debug("   checking for security labels ...");
                        if (getRestrictedBySecurityLabel(user, (SecurityLabeled) obj) != null) {
                            allow = false;
                            // Clearing this flag keeps an object hidden by a label out of the ids
                            // attached to the exception.
                            checkSecurityLabels = false;
                        }
                    } else {
                        if (!slConfig.isConfigurationFileFound()) {
                            SecurityLabels labels = ((SecurityLabeled) obj).getSecurityLabels();
                            if (labels != null && labels.getInternalValue() != null) {
                                if (SECURITY_LABELS_LOGGER.isEnabledFor(Level.ERROR)) {
                                    SECURITY_LABELS_LOGGER.error(
                                            "No security labels are configured but labels are set for object: " +
                                                    AccessControlUtilities.getObjectString(obj));
                                }
                                throw new WTRuntimeException(null, "wt.access.accessResource", accessResource.SECURITY_LABELS_CONFIG_ERROR, (Object[]) null);
                            }
                        }
                    }
                }

                if (statusProfilingEnabled) {
                    profileHasAccess(user, obj, new AccessPermissionSet(permission), allow);
                }

                // countFailed drives the result. With checkAll false, the loop ends here and false
                // is returned without an exception.
                if (!allow) {
                    countFailed++;
                    if (checkAll) {
                        if (oids == null) {
                            oids = new WTArrayList();
                        }

                        // Ids are gathered only for non-READ requests on stored objects where the
                        // user still holds every READ bit.
                        if (!permission.equals(AccessPermission.READ)
                                && PersistenceHelper.isPersistent(obj)) {
                            // record the id of an object the user may still read, unless a
                            // security label hides it
                            if ((allowedMask & READ_MASK) == READ_MASK) {
                                if (checkSecurityLabels) { // make sure object is SecurityLabeled
                                    if (securityLabelsEnabled) {
                                        if (getRestrictedBySecurityLabel(user,
                                                (SecurityLabeled) obj) == null) {
                                            oids.addElement(PersistenceHelper.getObjectIdentifier((Persistable) obj));
                                        }
                                    } else {
                                        SecurityLabels labels = ((SecurityLabeled) obj).getSecurityLabels();
                                        if (slConfig.isConfigurationFileFound() || labels == null
                                                || labels.getInternalValue() == null) {
                                            oids.addElement(PersistenceHelper.getObjectIdentifier((Persistable) obj));
                                        }
                                    }
                                }
                            }

                        }

                        // Every denied object is logged when checkAll is set, whether or not its
                        // id was recorded.
                        logNotAuthorized(obj, user, permission);
                    } else {
                        break; // finish immediately
                    }
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(acsEnforced);
        }

        boolean allAllowed = countFailed == 0;
        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("<= hasAccess is " + allAllowed + (msg == null ? "" : ": " + msg));
        }

        // oids is always non-null here, because it is created on the first failure when checkAll
        // is set. It may still be empty.
        if (!allAllowed && checkAll) {
            // save the offending oids away.
            NotAuthorizedException exc = new NotAuthorizedException(null, "wt.access.accessResource", accessResource.NOT_AUTHORIZED_EXCEPTION,
                    (Object[]) null);
            exc.setObjectIdentifiers(oids);
            throw exc;
        }

        return allAllowed;
    }

    /**
     * Check against a surrogate standing in for an object of the target type. Type traits come
     * from the persisted type name instead of instanceof, because the surrogate's own class does
     * not carry the target's interfaces.
     */
    private boolean hasSurrogateAccess(WTPrincipal user, AccessControlSurrogate obj,
            AccessPermission permission) throws WTException {
        // A surrogate with no target class is always allowed.
        if (obj.getTargetClassName() == null) {
            return true;
        }

        String msg = null;
        String typeName = TypedUtility.getPersistedType(obj);
        boolean aclObj = TypedUtility.isInstanceOf(typeName, PolicyAccessControlled.class.getName());
        boolean adHocObj = TypedUtility.isInstanceOf(typeName, AdHocControlled.class.getName());
        boolean slObj = TypedUtility.isInstanceOf(typeName, SecurityLabeled.class.getName());
        boolean adminLockable = TypedUtility.isInstanceOf(typeName, AdministrativelyLockable.class.getName());

        if (REPORT_LOGGER.isDebugEnabled()) {
            msg = user.getName() + ", target type = " + TypedUtility.getExternalTypeIdentifier(typeName)
                    + ", id = " + obj.getPersistInfo().getObjectIdentifier().idAsString()
                    + ", permission = " + permission.getDisplay(Locale.US);
            REPORT_LOGGER.debug("=> hasSurrogateAccess: " + msg);
            REPORT_LOGGER.debug("   is PolicyAccessControlled = " + aclObj
                    + ", is AdHocControlled = " + adHocObj
                    + ", is SecurityLabeled = " + slObj);
        }

        boolean allow = false;

        // Types with no policy or ad hoc control are allowed, unless labels are enabled and the
        // type is labeled. In that case the label stage alone decides.
        if (!(aclObj || adHocObj)) {
            if (!(securityLabelsEnabled && slObj)) {
                return true; // cannot be checked
            }
            // only security labels can restrict access to the target
            allow = true;
        }

        // deny all if principal is disabled
        if (user.isDisabled()) {
            REPORT_LOGGER.debug("<= hasSurrogateAccess is false, principal is disabled");
            return false;
        }

        boolean owner = false;
        long allowedMask = 0;
        long permValue = AccessPermission.getPermissionMask(permission);
        State state = null;
        AdminDomainRef ref = null;

        boolean acsEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            if (aclObj) {
                ref = obj.getDomainRef();
                // A policy-controlled target needs a domain to look up its policy ACL. Without
                // one, the check fails with a runtime exception.
                if (ref == null) {
                    Object[] args = { typeName, IdentityFactory.getDisplayIdentity(obj) };
                    throw new WTRuntimeException(null, "wt.admin.adminResource", adminResource.NO_DOMAIN, args);
                }

                // The policy ACL is found by domain, type and lifecycle state. The state name is
                // set only when the surrogate has a state and it resolves to a name.
                AccessSelector selector = AccessSelector.newAccessSelector();
                selector.setOwnerRef(ref);
                selector.setTypeId(typeName);
                if (obj.getState() != null) {
                    state = obj.getLifeCycleState();
                    if (state != null) {
                        String stateString = state.toString();
                        if (stateString != null) {
                            selector.setStateName(stateString);
                        }
                    }
                }

                // check policy for access
                REPORT_LOGGER.debug("   checking for policy access ...");
                PolicyAcl acl = getPolicyAcl(selector);
                // No policy ACL grants nothing here. This holds even when the object path would
                // have left allow unchanged.
                if (acl == null) { // no permissions are granted
                    allow = false;
                } else {
                    AclEntrySet entrySet = acl.getEntrySet();
                    long[] masks = entrySet.getPermissionMasks(user);
                    allowedMask = masks[0];
                    allow = (allowedMask & permValue) == permValue;
                    if (!allow) {
                        owner = (masks[1] & permValue) != 0;
                        // Owner rights apply only when the surrogate carries ownership.
                        if (!owner && (obj.getOwnership() != null)) {
                            REPORT_LOGGER.debug("   surrogate is ownable - check for owner rights");
                            if (OwnershipHelper.isOwnedBy(obj, user)) {
                                REPORT_LOGGER.debug("   surrogate is indeed owned by principal");
                                allowedMask |= entrySet.getOwnerPermissionMask();
                                allow = (allowedMask & permValue) == permValue;
                            }
                        }
                    }
                }
            } // if ( aclObj )

            // check ad hoc access
            if (!allow && !owner && adHocObj) {
                REPORT_LOGGER.debug("   checking for ad hoc access ...");
                // Unlike the object paths, the ad hoc entry set is not validated here.
                AclEntrySet aes = obj.getEntrySet();
                if (aes != null) {
                    if (REPORT_LOGGER.isDebugEnabled()) {
                        logDebugLines(REPORT_LOGGER, "   ad hoc acl = " + aes.getDisplay());
                    }
                    allowedMask |= aes.getPermissionMask(user);
                    allow = (allowedMask & permValue) == permValue;
                }
            }

            // if administrative access has not been allowed yet, check for an administrative lock
            if ((allow) && (adminLockable) && ((allowedMask & ADMINISTRATIVE_MASK) != ADMINISTRATIVE_MASK)) {
                AdministrativeLockType lockType = AdministrativeLockHelper.getAdministrativeLock(obj);
                REPORT_LOGGER.debug("   checking for administrative lock restriction ...");
                if (lockType != null && SessionServerHelper.manager.isAdministrativeLockEnforced(lockType)) {
                    REPORT_LOGGER.debug("   object is administratively locked - check to see if the lock is associated to a permission mask ...");
                    Long lockPermMask = ADMIN_LOCK_MASKS.get(lockType);
                    if (lockPermMask != null) {
                        if (REPORT_LOGGER.isDebugEnabled()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("   lock type = " + lockType.getDisplay(Locale.US) + "\n");
                            sb.append("   permissions allowed by lock = "
                                    + (new AccessPermissionSet(lockPermMask.longValue())).getDisplay(Locale.US));
                            logDebugLines(REPORT_LOGGER, sb.toString());
                        }
                        // ALL_MASK leaves access unchanged. Otherwise the requested bits must
                        // survive masking by both allowedMask and the lock mask.
                        if (lockPermMask != ALL_MASK) {
                            allow = ((allowedMask & lockPermMask.longValue()) & permValue) == permValue;
                        }
                    }
                }
            }

            // if user is allowed after checking permissions above, also check
            // security labels.
            if (allow && slObj) {
                if (securityLabelsEnabled) {
                    REPORT_LOGGER.debug("   checking for security labels ...");
                    if (getRestrictedBySecurityLabel(user, obj) != null) {
                        allow = false;
                    }
                } else {
                    // The same label rule applies as for objects: values set with labels disabled
                    // and no configuration file found cause an exception.
                    if (!slConfig.isConfigurationFileFound()) {
                        SecurityLabels labels = obj.getSecurityLabels();
                        if (labels != null && labels.getInternalValue() != null) {
                            if (SECURITY_LABELS_LOGGER.isEnabledFor(Level.ERROR)) {
                                SECURITY_LABELS_LOGGER.error(
                                        "No security labels are configured but labels are set for target type = " +
                                                TypedUtility.getExternalTypeIdentifier(typeName) + ", id = " +
                                                obj.getPersistInfo().getObjectIdentifier().idAsString());
                            }
                            throw new WTRuntimeException(null, "wt.access.accessResource", accessResource.SECURITY_LABELS_CONFIG_ERROR, (Object[]) null);
                        }
                    }
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(acsEnforced);
        }

        if (REPORT_LOGGER.isDebugEnabled()) {
            REPORT_LOGGER.debug("<= hasSurrogateAccess is " + allow + (msg == null ? "" : ": " + msg));
        }

        // ref and state are still null here when the type is not policy-controlled.
        if (statusProfilingEnabled) {
            profileHasAccess(user, typeName, ref, state, permission, allow);
        }

        return allow;
    }


    /**
     * Treats a principal whose reference can no longer be resolved as deleted. The nested cause
     * chain is walked only while each cause is a WTException. Any ObjectNoLongerExistsException in
     * that chain gives true, and every other failure is rethrown unchanged.
     */
    private boolean isPrincipalDeleted(WTPrincipalReference principalRef) throws WTException {
        WTPrincipalReference plainRef = WTPrincipalReference.newWTPrincipalReference(principalRef);
        try {
            return plainRef.isDisabled();
        } catch (WTRuntimeException ex) {
            Throwable cause = ex.getNestedThrowable();
            while (cause != null && cause instanceof WTException) {
                if (cause instanceof ObjectNoLongerExistsException) {
                    return true;
                }
                cause = ((WTException) cause).getNestedThrowable();
            }
            throw ex;
        }
    }


    /**
     * Returns the first restricting label as a two-element array of name and value, or null when
     * nothing restricts the user. Label values that are null or the literal "NULL" are skipped.
     */
    private Object[] getRestrictedBySecurityLabel(WTPrincipal user, SecurityLabeled object) throws WTException {
        Object[] restrictingLabelNameAndValue = null;
        AdditionalEvaluationParameters additionalParameters = new AdditionalEvaluationParameters();

        SecurityLabels slCookie = getSecurityLabelsCookie(object);
        for (Map.Entry entry : slCookie.getOriginalSecurityLabelsMap().entrySet()) {
            String labelName = (String) entry.getKey();
            String labelValue = (String) entry.getValue();

            if ((labelValue != null) && (!labelValue.equals("NULL")) &&
                    _isRestrictedBySecurityLabelValue(user, false, labelName, labelValue, object)) {
                // Remember agreement-enabled labels for later evaluation
                if (agreementsEnabled) {
                    TypeIdentifier agreementType = slConfig.getAgreementType(labelName, labelValue);
                    if (agreementType != null) {
                        additionalParameters.add(agreementType, labelName, labelValue);
                        continue;
                    }
                }

                restrictingLabelNameAndValue = new String[2];
                restrictingLabelNameAndValue[0] = labelName;

                // Custom labels report the value from the cookie's getLabelValue rather than the
                // raw value in the original map.
                if (slConfig.getCustomSecurityLabels().containsKey(labelName)) {
                    restrictingLabelNameAndValue[1] = slCookie.getLabelValue(labelName);
                } else {
                    restrictingLabelNameAndValue[1] = labelValue;
                }

                if (REPORT_LOGGER.isDebugEnabled()) {
                    REPORT_LOGGER.debug("   restricted by security label: " + labelName + " = " +
                                        restrictingLabelNameAndValue[1]);
                }
                break;
            }
        }

        // Check the remembered agreement-enabled labels, if any were encountered
        if ((restrictingLabelNameAndValue == null) && (!additionalParameters.isEmpty())) {
            AgreementServiceSvr.HasAuthorizationResult result = AgreementServerHelper.service.hasAuthorization(
                    additionalParameters, object, user);
            if (result != null) {
                restrictingLabelNameAndValue = result.getRestrictingLabelNameAndValue();
            }
        }
        if (restrictingLabelNameAndValue != null) {
            if (REPORT_LOGGER.isDebugEnabled()) {
                REPORT_LOGGER.debug("   restricted by security label: " + restrictingLabelNameAndValue[0] + " = " +
                                    restrictingLabelNameAndValue[1]);
            }
        }
        return restrictingLabelNameAndValue;
    }


    /**
     * The label value "NULL" is handled by the null-value evaluator rather than a per-value one.
     * With no evaluator, modifying is allowed exactly when the standard check finds no
     * restriction.
     */
    private boolean isAllowedToModifySecurityLabelValue(WTPrincipal user, SecurityLabeled object,
                                                        String labelName, String labelValue) throws WTException {
        boolean rtn = false;
        String callerClassName = null;

        UnrestrictedPrincipalEvaluator evaluator = null;
        if (!"NULL".equals(labelValue)) {
            evaluator = slConfig.getEvaluatorClass(labelName, labelValue);
        } else {
            evaluator = slConfig.getNullLabelValueEvaluatorClass();
        }
        if (evaluator != null) {
            if (SECURITY_LABELS_LOGGER.isDebugEnabled()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("isAllowedToModifySecurityLabelValue: Calling custom evaluator \"");
                buffer.append(evaluator.getClass().getName());
                buffer.append("\", user = ");
                buffer.append(user.getName());
                buffer.append(", object = ");
                buffer.append(AccessControlUtilities.getObjectString(object));
                buffer.append(", label name = ");
                buffer.append(labelName);
                buffer.append(", label value = ");
                buffer.append(labelValue);
                SECURITY_LABELS_LOGGER.debug(buffer.toString());
            }
            // Timing covers only the evaluator call, not the whole method.
            long startTime = System.currentTimeMillis();
            rtn = evaluator.isAllowedToModifySecurityLabelValue(user, object, labelName, labelValue);

            // Log evaluator's execution time (nothing to do with method's processing time)
            if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
                long elapsed = System.currentTimeMillis() - startTime;
                StringBuilder buffer = new StringBuilder();
                buffer.append("isAllowedToModifySecurityLabelValue: Time spent in call to custom evaluator \"");
                buffer.append(evaluator.getClass().getName());
                buffer.append("\": ");
                buffer.append(String.valueOf(elapsed));
                buffer.append(" ms");
                SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buffer.toString());
            }
        } else {
            long startTime = System.currentTimeMillis();
            rtn = !SecurityLabelsUtilities.isRestrictedBySecurityLabelValue(user, false, labelName, labelValue);

            // Log the standard check's execution time (nothing to do with method's processing time)
            if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
                long elapsed = System.currentTimeMillis() - startTime;
                StringBuilder buffer = new StringBuilder();
                buffer.append("isAllowedToModifySecurityLabelValue: Time spent in call to standard unrestricted principal check: ");
                buffer.append(String.valueOf(elapsed));
                buffer.append(" ms");
                SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buffer.toString());
            }
        }
        return rtn;
    }


    /**
     * Shared check behind the security-label restriction queries. Null or disabled principals and
     * null objects are rejected, and persistable objects pass through VerificationHelper.verify
     * before any label is read. The result is true as soon as one label value restricts the user,
     * or when the agreement service reports a restriction.
     */
    private boolean _isRestrictedBySecurityLabels(WTPrincipal user, boolean omitStandard, SecurityLabeled object)
            throws WTException {
        if (user == null) {
            Object[] args = { "principal" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        } else if (user.isDisabled()) {
            Object[] args = { "principal", WTPrincipalReference.newWTPrincipalReference(user) };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
        }

        if (object == null) {
            Object[] args = { "object" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        } else if (object instanceof Persistable) {
            Persistable persistable = (Persistable) object;
            VerificationHelper.verify(persistable);
        }

        String[] restrictingLabelNameAndValue = null;
        AdditionalEvaluationParameters additionalParameters = new AdditionalEvaluationParameters();

        SecurityLabels slCookie = getSecurityLabelsCookie(object);
        for (Map.Entry entry : slCookie.getOriginalSecurityLabelsMap().entrySet()) {
            String labelName = (String) entry.getKey();
            String labelValue = (String) entry.getValue();

            if ((labelValue != null) && (!labelValue.equals("NULL")) &&
                    _isRestrictedBySecurityLabelValue(user, omitStandard, labelName, labelValue, object)) {
                // Remember agreement-enabled labels for later evaluation
                if (agreementsEnabled && !omitStandard) {
                    TypeIdentifier agreementType = slConfig.getAgreementType(labelName, labelValue);
                    if (agreementType != null) {
                        additionalParameters.add(agreementType, labelName, labelValue);
                        continue;
                    }
                }

                restrictingLabelNameAndValue = new String[2];
                restrictingLabelNameAndValue[0] = labelName;
                restrictingLabelNameAndValue[1] = labelValue;
                break;
            }
        }

        // Check the remembered agreement-enabled labels, if any were encountered
        if ((restrictingLabelNameAndValue == null) && (!additionalParameters.isEmpty())) {
            AgreementServiceSvr.HasAuthorizationResult result = AgreementServerHelper.service.hasAuthorization(
                    additionalParameters, object, user);
            if (result != null) {
                restrictingLabelNameAndValue = result.getRestrictingLabelNameAndValue();
            }
        }
        if (restrictingLabelNameAndValue != null) {
            if (REPORT_LOGGER.isDebugEnabled()) {
                REPORT_LOGGER.debug("   restricted by security label: " + restrictingLabelNameAndValue[0] + " = " +
                                    restrictingLabelNameAndValue[1]);
            }
        }
        return (restrictingLabelNameAndValue != null);
    }


    /**
     * The custom evaluator is only used when omitStandard is false and one is configured for this
     * name and value pair. Otherwise the standard principal check decides.
     */
    private boolean _isRestrictedBySecurityLabelValue(WTPrincipal user, boolean omitStandard, String labelName,
                                                      String labelValue, SecurityLabeled object) throws WTException {
        boolean rtn = false;

        UnrestrictedPrincipalEvaluator evaluator = slConfig.getEvaluatorClass(labelName, labelValue);
        if (omitStandard || (evaluator == null)) {
            // Use the standard check unless a custom evaluator applies
            long startTime = System.currentTimeMillis();
            rtn = SecurityLabelsUtilities.isRestrictedBySecurityLabelValue(user, omitStandard, labelName, labelValue);

            // Log the standard check's execution time (nothing to do with method's processing time)
            if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
                long elapsed = System.currentTimeMillis() - startTime;
                StringBuilder buffer = new StringBuilder();
                buffer.append("_isRestrictedBySecurityLabelValue: Time spent in call to standard unrestricted principal check: ");
                buffer.append(String.valueOf(elapsed));
                buffer.append(" ms");
                SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buffer.toString());
            }
        } else {
            if (SECURITY_LABELS_LOGGER.isDebugEnabled()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("_isRestrictedBySecurityLabelValue: Calling custom evaluator \"");
                buffer.append(evaluator.getClass().getName());
                buffer.append("\", user = ");
                buffer.append(user.getName());
                buffer.append(", label name = ");
                buffer.append(labelName);
                buffer.append(", label value = ");
                buffer.append(labelValue);
                SECURITY_LABELS_LOGGER.debug(buffer.toString());
            }
            long startTime = System.currentTimeMillis();
            rtn = evaluator.isRestrictedBySecurityLabelValue(user, object, labelName, labelValue);

            // Log evaluator's execution time (nothing to do with method's processing time)
            if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
                long elapsed = System.currentTimeMillis() - startTime;
                StringBuilder buffer = new StringBuilder();
                buffer.append("_isRestrictedBySecurityLabelValue: Time spent in call to custom evaluator \"");
                buffer.append(evaluator.getClass().getName());
                buffer.append("\": ");
                buffer.append(String.valueOf(elapsed));
                buffer.append(" ms");
                SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buffer.toString());
            }
        }
        return rtn;
    }


    /**
     * Splits multi-line text so each line is a separate debug entry.
     */
    private void logDebugLines(Logger logger, String string) {
        String[] lines = string.split("\n");
        for (String line : lines) {
            logger.debug(line);
        }
    }


    /**
     * Logs and emits only when not-authorized auditing or the report debug log is enabled. The
     * message lists the requested permissions and the change-permission permissions.
     */
    private void logNotAuthorized(AccessControlled object, WTPrincipal caller, long accessSet,
                                  long changePermissionPermissionSet) throws WTException {
        if (AccessControlServerHelper.isNotAuthorizedAuditEnabled() || REPORT_LOGGER.isDebugEnabled()) {
            final WTMessage msg;
            DisplayIdentity id;

            // Access enforcement is switched off only while the display identity is built. It is
            // restored in finally so a failure cannot leave the session unenforced.
            boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                id = IdentityFactory.getDisplayIdentity(object);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(enforced);
            }

            Object[] args = { caller.getName(), id,
                              new LocalizableMessageCollection(new AccessPermissionSet(accessSet)),
                              new LocalizableMessageCollection(new AccessPermissionSet(changePermissionPermissionSet)) };
            msg = new WTMessage("wt.access.accessResource", accessResource.CHANGE_PERMISSIONS_NOT_PERMITTED, args);
            REPORT_LOGGER.error(msg.getLocalizedMessage(Locale.US));
            emitAccessEvent("NOT_AUTHORIZED", object, AccessPermission.CHANGE_PERMISSIONS, msg);
        }
    }


    /**
     * Each entry holds label name, label value string and a principal reference that may be null.
     * The name must be a configured security label, or sl is null and the message cannot be built.
     */
    private void logNotAuthorized(Object obj, WTPrincipal caller, ArrayList<Object[]> entries) throws WTException {
        if (AccessControlServerHelper.isNotAuthorizedAuditEnabled() || REPORT_LOGGER.isDebugEnabled()) {
            Map securityLabels = slConfig.getSecurityLabels();
            ArrayList<WTMessage> componentMsgs = new ArrayList<WTMessage>(entries.size());
            boolean curState = SessionServerHelper.manager.setAccessEnforced(false);
            DisplayIdentity id = null;
            try {
                id = IdentityFactory.getDisplayIdentity(obj);

                for (Object[] currentEntry : entries) {
                    SecurityLabel sl = (SecurityLabel) securityLabels.get((String) currentEntry[0]);
                    LocalizableMessage attLbl = TypedUtility.getLocalizableMessage(sl.getSecurityLabelAttributeTypeId());
                    Object labelValObj = null;

                    // Custom label values are shown as stored. Standard ones become the enumerated
                    // type of the label's resource class, so the message shows a localizable
                    // value.
                    if (sl.isCustomLabel()) {
                        labelValObj = currentEntry[1];
                    } else {
                        labelValObj = EnumeratedTypeUtil.toEnumeratedType(sl.getSecurityLabelValueResourceClass(),
                                                                          (String) currentEntry[1]);
                    }
                    WTPrincipalReference userRef = (WTPrincipalReference) currentEntry[2];
                    // An uninflated reference has no DN yet, so a new reference is inflated rather
                    // than the caller's entry.
                    if (userRef != null && !userRef.isInflated()) {
                        // Inflate a copy so the DN is available
                        userRef = WTPrincipalReference.newWTPrincipalReference(userRef);
                        userRef.inflate();
                    }
                    String userName = (userRef == null) ? null : userRef.getDn();

                    Object[] args = { attLbl, labelValObj, userName };
                    WTMessage compMsg = new WTMessage("wt.access.accessResource", accessResource.RESTRICTED_LABEL_INFO, args);
                    componentMsgs.add(compMsg);
                }
            } finally {
                // The identity lookup and every per-entry lookup run with enforcement off, and
                // enforcement is restored even if one of them throws.
                SessionServerHelper.manager.setAccessEnforced(curState);
            }
            Object[] args = { caller.getName(), id, new LocalizableMessageCollection(componentMsgs) };

            WTMessage msg = new WTMessage("wt.access.accessResource", accessResource.MODIFY_SECURITY_LABELS_NOT_PERMITTED, args);
            REPORT_LOGGER.error(msg.getLocalizedMessage(Locale.US));
            emitAccessEvent("NOT_AUTHORIZED", obj, AccessPermission.MODIFY, msg);
        }
    }


    /**
     * Traces which code called a public method of this class. The first frame of this class is
     * logCaller itself, and inx ends one past it. So calls[inx] is the API method and
     * calls[caller] is its caller.
     */
    private void logCaller() {
        StackTraceElement[] calls = Thread.currentThread().getStackTrace();
        int stackLen1 = calls.length + 1;

        int inx = 0; // Preincrement
        for (StackTraceElement ste : calls) {
            ++inx; // Preincrement
            String currentCallerClassName = ste.getClassName();
            if (currentCallerClassName.equals(CLASSNAME)) {
                break;
            }
        }

        // We want the caller *above* this one, so we adjust the index by 1.
        int caller = inx + 1;
        // stackLen1 is the stack length plus one. If no frame of this class was found, inx equals
        // calls.length, caller exceeds it, and nothing is logged.
        if (caller < stackLen1) {
            // Detail trace when there's something interesting to see...
            StringBuffer buffer = new StringBuffer(CLASSNAME);
            buffer.append(".");
            buffer.append(calls[inx].getMethodName());
            buffer.append(" called by ");
            buffer.append(calls[caller++].toString());
            buffer.append(", access enforced = ");
            buffer.append(SessionServerHelper.manager.isAccessEnforced());

            // TRACE_DEPTH extra frames are appended below the direct caller. It is zero unless
            // assigned, giving a single-line trace.
            for (int j = 0; (j < TRACE_DEPTH) && (caller < calls.length); ++j) {
                buffer.append("\n");
                buffer.append("    ");
                buffer.append(calls[caller++].toString());
            }

            API_CALLER_LOGGER.trace(buffer);
        }
    }


    /**
     * Queries the ad hoc ACL entries of the given ACLs, optionally limited to
     * one principal, and hands them to the result processor.
     */
    private void processAdHocEntries(WTCollection aclList, WTPrincipalReference principalReference,
                                     ResultProcessor resultProcessor) throws WTException {
        QuerySpec query = new QuerySpec(WTAclEntry.class);
        query.setQueryLimit(-1);

        // The principal condition has to be joined by appendAnd before the ACL id condition.
        // Without a principal, entries for every principal on the listed ACLs are returned.
        if (principalReference != null) {
            SearchCondition cond = new SearchCondition(WTAclEntry.class, "principalReference.key", "=",
                                                       principalReference.getKey());
            query.appendWhere(cond, FROM_INDEX);
            query.appendAnd();
        }

        // One query covers all ACLs in the collection through their id array.
        query.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", aclList.toIdArray()),
                          FROM_INDEX);

        PersistenceServerHelper.manager.query(query, resultProcessor);
    }


    private void profileHasAccess(WTPrincipal principal, String objectType, AdminDomainRef domainRef, State state,
                                  AccessPermission accessPermission, boolean allVersions) throws WTException {
        String typeEI = TypedUtility.getExternalTypeIdentifier(objectType);
        String objDesc = "type=" + typeEI;
        String stateStr = null;

        // State only applicable for LifeCycleManaged instances.
        if (TypedUtility.isInstanceOf(objectType, LifeCycleManaged.class.getName())) {
            stateStr = ((state == null) ? "ALL" : state.getDisplay(Locale.US));
        }

        String desc = describeForProfiler(principal, objDesc, domainRef, stateStr, new AccessPermissionSet(
                accessPermission), allVersions);

        ProfilerServerHelper.repProfilingData(statusProfilingKey, typeEI, 1, desc);
    }


    private void profileHasAccess(WTPrincipal principal, Object object, AccessPermissionSet controlSet,
                                  boolean allVersions) throws WTException {
        String typeEI = TypedUtility.getExternalTypeIdentifier(object);
        String objDesc = "object=" + AccessControlUtilities.getObjectString(object);
        AdminDomainRef ref = null;
        // The domain is read only for policy-controlled objects.
        if (object instanceof PolicyAccessControlled) {
            ref = ((PolicyAccessControlled) object).getDomainRef();
        }
        String stateStr = null;

        // State only applicable for LifeCycleManaged instances.
        if (object instanceof LifeCycleManaged) {
            State state = ((LifeCycleManaged) object).getLifeCycleState();
            stateStr = ((state == null) ? "ALL" : state.getDisplay(Locale.US));
        }

        String desc = describeForProfiler(principal, objDesc, ref, stateStr, controlSet, allVersions);
        ProfilerServerHelper.repProfilingData(statusProfilingKey, typeEI, 1, desc);
    }


    private void profileGetPermissions(WTPrincipal principal, Object object, AccessPermissionSet defaultSet)
            throws WTException {
        String typeEI = TypedUtility.getExternalTypeIdentifier(object);

        String desc = describeForProfiler(principal, object, defaultSet);
        ProfilerServerHelper.repProfilingData(permissionsProfilingKey, typeEI, 1, desc);
    }


    /**
     * Both principals must be non-null concrete principals. The OWNER pseudo user, the ALL pseudo
     * group and role principals are rejected. The new principal must also not be disabled.
     */
    private void reassignPermissions(AdHocControlled object, WTPrincipalReference oldPrincipalRef,
                                     WTPrincipalReference newPrincipalRef, String permissions) throws WTException {
        if (oldPrincipalRef == null) {
            Object[] args = { "old_principal_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        } else if ((oldPrincipalRef.equals(WTPrincipalReference.OWNER)) ||
                   (oldPrincipalRef.equals(WTPrincipalReference.ALL)) ||
                   (oldPrincipalRef.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME))) {
            API_PARAMETERS_LOGGER
                    .error("reassignPermissions: \"old_principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
            Object[] args = { "old_principal_ref", oldPrincipalRef };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        }

        if (newPrincipalRef == null) {
            Object[] args = { "new_principal_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        } else if ((newPrincipalRef.equals(WTPrincipalReference.OWNER)) ||
                   (newPrincipalRef.equals(WTPrincipalReference.ALL)) ||
                   (newPrincipalRef.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME))) {
            API_PARAMETERS_LOGGER
                    .error("reassignPermissions: \"new_principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
            Object[] args = { "new_principal_ref", newPrincipalRef };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
        } else if (newPrincipalRef.isDisabled()) {
            Object[] args = { "new_principal_ref", newPrincipalRef };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
        }

        Transaction t = new Transaction();
        try {
            t.start();

            // The object is restored inside the transaction before the database call, so the later
            // update works on its current persisted state.
            PersistenceServerHelper.manager.restore(object, false, true, false, true);

            // The call takes the object id, old and new principal ids, the permission string and a
            // trailing zero. input_types gives one type code per value, in the same order.
            Object[] input_values = { new Long(PersistenceHelper.getObjectIdentifier(object).getId()),
                                      new Long(oldPrincipalRef.getKey().getId()),
                                      new Long(newPrincipalRef.getKey().getId()), permissions,
                                      new Long(0) };
            int[] input_types = { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.NUMERIC };

            PersistentObjectManager.getPom().executeCall("AdHocAccessPK.ReassignPermissions", input_values,
                                                         input_types, (Integer) null);

            // Both principals' ad hoc ACL entries are refreshed, since the call moves permissions
            // from one to the other.
            updateAdHocAcl(object, oldPrincipalRef);
            updateAdHocAcl(object, newPrincipalRef);

            PersistenceServerHelper.manager.update(object, false);

            t.commit();
            // Clearing t after commit keeps the finally block from rolling back. Any earlier
            // exception leaves t set and undoes the call and the ACL updates.
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }
        // The summary event is contributed only after a successful commit, and only for notifiable
        // objects.
        if (object instanceof Notifiable) {
            ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable) object, "AD_HOC_CHANGE");
        }
    }

	/**
	 *   Removes the specified permissions for a single object for the given
	 *   principal reference and given owner.
	 *
	 *   Note: When this API is used with non persisted objects, the permissions to be
	 *   removed are put into a pending list in the ACL of the object.
	 */

	private AdHocControlled removePermissions(AdHocControlled obj,
	                                          WTPrincipalReference principal_ref,
	                                          Collection permissions, String owner)
	throws WTException {
		// BEGIN: check method arguments

		if (obj == null) {
			Object[] args = { "obj" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource", adminResource.NULL_PARAMETER,
			                                      args);
		}

		if (principal_ref == null) {
			Object[] args = { "principal_ref" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource", adminResource.NULL_PARAMETER,
			                                      args);
		}

		// OWNER, ALL and role principals are rejected. Ad hoc removal applies only to concrete
		// principals.
		if (principal_ref.equals(WTPrincipalReference.OWNER) ||
		    principal_ref.equals(WTPrincipalReference.ALL) ||
		    principal_ref.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
			API_PARAMETERS_LOGGER.error("removePermissions: \"principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
			Object[] args = { "principal_ref", principal_ref };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource", adminResource.INVALID_PARAMETER,
			                                      args);
		}

		// END: check method arguments

		if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
			AccessPermissionSet perms = null;

			if (permissions instanceof AccessPermissionSet)
				perms = (AccessPermissionSet)permissions;
			else
				perms = new AccessPermissionSet(AccessPermission.getPermissionMask(permissions));
			API_PARAMETERS_LOGGER.trace("removePermissions: " + IdentityFactory.getDisplayIdentity(obj) + ", " + principal_ref + ", " + perms.getDisplay() + ", " + owner);
		}

		long removingMask = AccessPermission.getPermissionMask(permissions);

		// An empty permission set returns before any access check or validation of the ACL.
		if (removingMask == 0)
		// early exit
			return obj;
		long checkedMask = 0;
		long applicableMask;

		// A mask of -1L means every permission. It is not narrowed, and it removes the whole entry
		// below.
		if (removingMask == -1L)
			checkedMask = removingMask;
		else {
			applicableMask = getApplicablePermissionsMask(obj);   // limit permissions to object applicable permissions
			checkedMask = removingMask & applicableMask;
			// Bits not applicable to this object are added to the removal mask, so the later "&
			// ~removingMask" also strips them from stored or pending masks. Example: applicable 0b0111,
			// removing 0b0010, stored 0b1011: ~removingMask is 0b0101, so the new mask is 0b0001.
			removingMask |= ~applicableMask;   // add all obj non-applicable permissions
		}

		// The change check covers only applicable bits being removed. A request naming only
		// non-applicable permissions skips the check but still clears those bits.
		if (checkedMask != 0)
			// check change permissions only for the applicable permissions being removed
			checkChangePermissions(obj, checkedMask);

		AclEntrySet entrySet = obj.getEntrySet();

		if (entrySet == null) {
			return obj;
		}

		if (!PersistenceHelper.isPersistent(obj)) {
			// The entry set is validated before its pending masks are read.
			entrySet.validate();

			if (entrySet.isEmpty()) {
				return obj;
			}
			// 0 means no pending entry exists for this principal and owner.
			long pendingMask = entrySet.getPendingMask(principal_ref, owner);

			if (pendingMask == 0) {
				return obj;
			}
			long mask = 0;

			// For pending entries too, an all-permissions request drops the entry, and a full
			// pending mask is left untouched by a partial request.
			if (removingMask == -1L)
				mask = 0;
			else if (pendingMask == -1L)
				return obj;
			else
				mask = pendingMask & (~removingMask);
			// This entry only carries the owner and principal used to find the pending entry. It
			// is not persisted here.
			WTAclEntry entry = WTAclEntry.newWTAclEntry();
			try{
				entry.setOwner(owner);
				entry.setPrincipalReference(principal_ref);
			} catch(WTPropertyVetoException wpve) { throw new WTException(wpve); }

			if (mask == 0) {
				entrySet.removePendingEntry(entry);
			} else {
				entry.setPermissionMask(mask);
				entrySet.setPendingEntry(entry);
			}

			return obj;
		}

		// Changes to persisted entries require an active transaction when VALIDATE_TRANSACTION is
		// set.
		if ( VALIDATE_TRANSACTION &&
		     !PersistentObjectManager.getPom().isTransactionActive()) {
			Object[] args = { "removePermissions" };
			throw new WTException(null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, args);
		}

		WTAclEntry entry = getAdHocEntry(obj, principal_ref, owner);

		if (entry != null) {
			long mask = entry.getPermissionMask();
			long newMask = 0;

			if (removingMask == -1L)
				newMask = 0;
			else {
				// An entry holding every permission (-1L) is never partly reduced. Only an
				// all-permissions request removes it.
				if (mask == -1L)
					return obj;
				newMask = mask & (~removingMask);
			}

			if (newMask == 0) {
				PersistenceServerHelper.manager.remove(entry);
			} else {
				entry.setPermissionMask(newMask);
				PersistenceServerHelper.manager.update(entry);
			}
			// The object's cached entry set is rebuilt from storage after the stored entry
			// changes.
			updateAdHocAcl(obj, principal_ref);
			if (obj instanceof Notifiable) {
				ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
			}
		} else {
			return obj;
		}

		return obj;
	}

	/**
	 *  Removes the specified permissions for a collection of objects for the
	 *  given principal reference and owner.
	 *
	 *  Note: When this API is used with non persisted objects, the permissions
	 *  to be removed are put into a pending list in the ACL of each object.
	 */

	private void removePermissions(WTCollection objects,
	                               WTPrincipalReference principal_ref,
	                               Collection permissions, String owner)
	throws WTException {
		// BEGIN: check method arguments

		if (objects == null) {
			Object[] args = { "objects" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource",
			                                      adminResource.NULL_PARAMETER, args);
		}

		CollectionsHelper.validate(objects, AdHocControlled.class);

		if (principal_ref == null) {
			Object[] args = { "principal_ref" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource",
			                                      adminResource.NULL_PARAMETER, args);
		}

		if (principal_ref.equals(WTPrincipalReference.OWNER) ||
		    principal_ref.equals(WTPrincipalReference.ALL) ||
		    principal_ref.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
			API_PARAMETERS_LOGGER.error("removePermissions: \"principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
			Object[] args = { "principal_ref", principal_ref };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource",
			                                      adminResource.INVALID_PARAMETER, args);
		}

		// END: check method arguments

		if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
			AccessPermissionSet perms = null;

			if (permissions instanceof AccessPermissionSet)
				perms = (AccessPermissionSet)permissions;
			else
				perms = new AccessPermissionSet(AccessPermission.getPermissionMask(permissions));
			API_PARAMETERS_LOGGER.trace("removePermissions: collection (" + objects.size() + "), " + principal_ref + ", " + perms.getDisplay() + ", " + owner);
		}

		long removingMask = AccessPermission.getPermissionMask(permissions);
		// Unlike the single-object form, this checks the full requested mask, without limiting it
		// to applicable permissions first.
		checkChangePermissions(objects, removingMask);

		WTSet persisted_objects = CollectionsHelper.getPersistedSubSet(objects, true);

		if (!persisted_objects.isEmpty()) {
			if ( VALIDATE_TRANSACTION &&
			     !PersistentObjectManager.getPom().isTransactionActive()) {
				Object[] args = { "removePermissions" };
				throw new WTException(null,
				                      "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, args);
			}
			HashMap aclEntries = getAdHocEntries(persisted_objects, principal_ref, owner);
			WTHashSet entriesToRemove = null;
			WTHashSet entriesToUpdate = null;

			for (Iterator i = persisted_objects.persistableIterator(); i.hasNext(); ) {
				AdHocControlled obj = (AdHocControlled)i.next();
				ObjectReference objRef = ObjectReference.newObjectReference(obj);
				WTAclEntry entry = (WTAclEntry)aclEntries.get(objRef);

				if (entry == null) {
					// Removing the object from persisted_objects keeps unchanged objects out of
					// the ACL refresh at the end of this block.
					i.remove();
					continue;
				}
				long storedMask = entry.getPermissionMask();
				long newMask = 0;

				if (removingMask == -1L)
					newMask = 0;
				else {
					if (storedMask == -1L) {
						i.remove();
						continue;
					}
					// The applicable mask is read per object, because each object in the
					// collection may allow different permissions.
					long clearingMask = removingMask | (~getApplicablePermissionsMask(obj));   // add all obj non-applicable permissions
					newMask = storedMask & (~clearingMask);
				}

				if (newMask == 0) {
					if (entriesToRemove == null)
						entriesToRemove = new WTHashSet();
					entriesToRemove.addElement(entry);
				} else if (storedMask == newMask) {
					i.remove();
					continue;
				} else {
					entry.setPermissionMask(newMask);
					if (entriesToUpdate == null)
						entriesToUpdate = new WTHashSet();
					entriesToUpdate.addElement(entry);
				}
				if (obj instanceof Notifiable) {
					ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
				}
			}

			if (entriesToRemove != null)
				PersistenceServerHelper.manager.remove(entriesToRemove);

			if (entriesToUpdate != null)
				PersistenceServerHelper.manager.update(entriesToUpdate);

			// Every object may have been dropped above, leaving nothing to refresh.
			if (!persisted_objects.isEmpty())
				updateAdHocAcls(persisted_objects, principal_ref);
		}

		WTSet non_persisted_objects =
		CollectionsHelper.getNonPersistedSubSet(objects, true);
		Iterator i;

		for (i = non_persisted_objects.persistableIterator(); i.hasNext(); ) {
			AdHocControlled obj = (AdHocControlled)i.next();
			AclEntrySet entrySet = obj.getEntrySet();

			// An object without an entry set has no pending permissions to remove.
			if (entrySet == null)
				continue;
			entrySet.validate();
			long newMask = 0;
			long pendingMask = entrySet.getPendingMask(principal_ref, owner);

			if (removingMask == -1L)
				newMask = 0;
			else {
				if (pendingMask == -1L)
					continue;
				long clearingMask = removingMask | (~getApplicablePermissionsMask(obj));   // add all obj non-applicable permissions
				newMask = pendingMask & (~clearingMask);
			}

			WTAclEntry entry = WTAclEntry.newWTAclEntry();
			try{
				entry.setOwner(owner);
				entry.setPrincipalReference(principal_ref);
			} catch(WTPropertyVetoException wpve) { throw new WTException(wpve); }

			if (newMask == 0) {
				entrySet.removePendingEntry(entry);
			} else if (pendingMask == newMask) {
				continue;
			} else {
				entry.setPermissionMask(newMask);
				entrySet.setPendingEntry(entry);
			}
			if (obj instanceof Notifiable) {
				ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
			}
		}
	}

	/**
	 * Removes the ad hoc permissions of a single persistent object for the given
	 * owner.
	 */

	private AdHocControlled removePermissions(AdHocControlled obj,
	                                          String owner)
	throws WTException {
		return removePermissions(obj, owner, false);
	}

	/**
	 * Removes the ad hoc permissions of a single persistent object for the given
	 * owner. The flag onlyHasExtendedAttrs is passed on to the stored procedure.
	 */
	private AdHocControlled removePermissions(AdHocControlled obj,
	                                          String owner,
	                                          boolean onlyHasExtendedAttrs)
	throws WTException {
		// BEGIN: check method arguments

		if (obj == null) {
			Object[] args = { "obj" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource",
			                                      adminResource.NULL_PARAMETER, args);
		}

		// END: check method arguments

		checkAccess(obj, AccessPermission.ALL);

		if (!PersistenceHelper.isPersistent(obj)) {
			throw new AccessControlException("removePermissions is not supported for non-persistent objects");
		} else {
			// The argument order must match the parameters of AdHocAccessPK.RemovePermissions:
			// object id, owner, flag.
			Object[] args = new Object[3];
			args[0] = new Long(PersistenceHelper.getObjectIdentifier(obj).getId());
			args[1] = owner;
			Integer returnType=null; int[] sqlTypes=null;
			// The boolean is passed to the procedure as a number: 1 or 0.
			args[2] = onlyHasExtendedAttrs?new Long(1):new Long(0);
			// statement parameter types of the stored procedure arguments
			sqlTypes = new int[args.length];
			// Each type code lines up by index with args. Index 1 is the owner string, and indexes
			// 0 and 2 are the Long values.
			sqlTypes[0] = Types.NUMERIC;
			sqlTypes[1] = Types.VARCHAR;
			sqlTypes[2] = Types.NUMERIC;
			AdHocAccessProcedures.create();
			PersistentObjectManager.getPom().executeCall(
			"AdHocAccessPK.RemovePermissions",
			args, sqlTypes, returnType);
			updateAdHocAcl(obj);
			if (obj instanceof Notifiable) {
				ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
			}
		}

		return obj;
	}

	/**
	 * Removes the ad hoc permissions of a collection of persistent objects for
	 * the given owner.
	 */

	private void removePermissions(WTCollection objects, String owner)
	throws WTException {
		removePermissions(objects, owner, false);
	}

	/**
	 * Removes the ad hoc permissions of a collection of persistent objects for
	 * the given owner. The flag onlyHasExtendedAttrs is passed on to the stored procedure.
	 */

	private void removePermissions(WTCollection objects,
	                               String owner, boolean onlyHasExtendedAttrs)
	throws WTException {
		checkAccess(objects, AccessPermission.ALL);
		CollectionsHelper.validate(objects, AdHocControlled.class);

		WTSet persisted_objects = CollectionsHelper.getPersistedSubSet(objects, true);

		// Either every object is persisted or nothing is changed. The exception is thrown before
		// the procedure runs.
		if ((persisted_objects == null) ||
		    (objects.size() != persisted_objects.size())) {
			throw new AccessControlException("removePermissions is not supported for non-persistent objects");
		}

		if ( VALIDATE_TRANSACTION &&
		     !PersistentObjectManager.getPom().isTransactionActive()) {
			Object[] args = { "removePermissions" };
			throw new WTException(null, "wt.access.accessResource", accessResource.TRANSACTION_REQUIRED, args);
		}
		ArrayList args = new ArrayList();
		Iterator i = objects.persistableIterator();

		while (i.hasNext()) {
			AdHocControlled obj = (AdHocControlled)i.next();
			ObjectIdentifier objId = PersistenceHelper.getObjectIdentifier(obj);
			// Each object goes to the procedure as a classname and id pair in the OidObjectList
			// parameter.
			args.add(new Object[] { objId.getClassname(), new Long(objId.getId())});

			if (obj instanceof Notifiable) {
				ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
			}
		}

		StatementParameter[] sp = new StatementParameter[3];
		StatementParameterFactory spf = StatementParameterFactory.getInstance();

		try {
			sp[0] = spf.newStatementParameter(args.toArray(), WTIntrospector.getClassInfo(OidObjectList.class.getName()));
		} catch(WTIntrospectionException e) {
			throw new WTException(e);
		}
		sp[1] = spf.newStatementParameter(owner);
		sp[2] = onlyHasExtendedAttrs?spf.newStatementParameter(new Long(1)):spf.newStatementParameter(new Long(0));

		AdHocAccessProcedures.create();
		PersistentObjectManager.getPom().executeCall(
		"AdHocAccessPK.MRemovePermissions", sp, (StatementParameter) null);
		updateAdHocAcls(persisted_objects);
	}

	private void _setSecurityLabels(SecurityLabeled obj, Map<String,String> labels, boolean persist, boolean isChecked) throws WTException, WTPropertyVetoException {
		if (!isChecked && API_PARAMETERS_LOGGER.isTraceEnabled())
			API_PARAMETERS_LOGGER.trace("setSecurityLabels: " + IdentityFactory.getDisplayIdentity(obj) + ", " + labels + ", persist updates = " + persist);

		SecurityLabels cookie = getSecurityLabelsCookie(obj);

		if (PersistenceHelper.isPersistent(obj)) {
			// The prior value is captured before setLabels so the summary event can report what
			// was replaced.
			String old_value = cookie.getInternalValue();

			// BEGIN: check user rights to modify the security labels
			if (isChecked) {
				// Batch callers pass isChecked false after checking the whole set once. The
				// per-label value checks below still run for them.
				checkAccess(obj, MODIFY_SECURITY_LABELS_PERMISSION);
			}

			// The per-label check runs only when enforcement is on both globally and in the
			// session. Every denied label is collected before throwing, so the log lists them all.
			if (enforce && SessionServerHelper.manager.isAccessEnforced()) {
				WTPrincipal principal = getCurrentPrincipal();
				Map<String,String> origSecurityLabelsMap = cookie.getOriginalSecurityLabelsMap();
				ArrayList<Object[]> error_vals = null;

				for (Map.Entry<String,String> entry : labels.entrySet()) {
					String attrName = entry.getKey();
					String origSLValue = origSecurityLabelsMap.get(attrName);

					// A label with no original value is not restricted by this check.
					if (origSLValue != null && !isAllowedToModifySecurityLabelValue(principal, obj, attrName, origSLValue)) {
						if (error_vals == null)
							error_vals = new ArrayList<Object[]>();
						Object[] errorArgs = new Object[3];
						errorArgs[0] = attrName;
						// For custom labels the error reports the cookie's label value. For other
						// labels it reports the original value.
						if (slConfig.getCustomSecurityLabels().containsKey(attrName))
							errorArgs[1] = cookie.getLabelValue(attrName);
						else
							errorArgs[1] = origSLValue;
						errorArgs[2] = slConfig.getUnrestrictedPrincipal(attrName, origSLValue);
						error_vals.add(errorArgs);
					}
				}

				if (error_vals != null) {
					logNotAuthorized(obj, principal, error_vals);
					throwNotAuthorizedException();
				}
			}
			// END: check user rights to modify the security labels

			if (persist) {
				// tr is nulled after commit, so the finally block rolls back only when something
				// before the commit failed.
				Transaction tr = new Transaction();
				try {
					tr.start();
					cookie.setLabels(labels);

					dispatchAccessEvent("MODIFY_SECURITY_LABELS", obj);
					PersistenceServerHelper.manager.update((Persistable)obj, false);
					if (obj instanceof Notifiable) {
						ModifySecurityLabelsSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,old_value);
					}
					tr.commit();
					tr = null;
				}
				finally {
					if (tr != null) {
						tr.rollback();
					}
				}
			} else {
				// The transaction rule is checked here only for direct calls. The batch path
				// checks it once at its own level.
				if (isChecked && VALIDATE_TRANSACTION &&
				    !PersistentObjectManager.getPom().isTransactionActive()) {
					Object[] args = { "setSecurityLabels" };
					throw new WTException(null, "wt.access.accessResource",
					                      accessResource.TRANSACTION_REQUIRED, args);
				}
				cookie.setLabels(labels);

				// Batch callers dispatch a single event for the whole set instead of one per
				// object.
				if (isChecked) {
					dispatchAccessEvent("MODIFY_SECURITY_LABELS", obj);
				}
				if (obj instanceof Notifiable) {
					ModifySecurityLabelsSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,old_value);
				}
			}
		} else {
			// A non-persistent object gets its labels without any access checks or events.
			cookie.setLabels(labels);
		}
	}

	private void _setSecurityLabels(WTKeyedMap map, boolean persist) throws WTException, WTPropertyVetoException {
		WTSet objects = map.wtKeySet();
		WTSet persisted_objects = CollectionsHelper.getPersistedSubSet(objects, true);

		if (!persisted_objects.isEmpty()) {
			checkAccess(persisted_objects, MODIFY_SECURITY_LABELS_PERMISSION);

			if (persist) {
				Transaction tr = new Transaction();
				try {
					tr.start();
					Iterator i = persisted_objects.persistableIterator();

					while (i.hasNext()) {
						SecurityLabeled obj = (SecurityLabeled)i.next();
						// Each object is updated with persist false. The one bulk update below
						// then writes them all inside this transaction.
						_setSecurityLabels(obj, (Map<String,String>)map.get(obj), false, false);
					}

					dispatchAccessEvent("MODIFY_SECURITY_LABELS", persisted_objects);
					PersistenceServerHelper.manager.update(persisted_objects, false);
					tr.commit();
					tr = null;
				}
				finally {
					if (tr != null) {
						tr.rollback();
					}
				}
			} else {
				if ( VALIDATE_TRANSACTION &&
				     !PersistentObjectManager.getPom().isTransactionActive()) {
					Object[] args = { "setSecurityLabels" };
					throw new WTException(null, "wt.access.accessResource",
					                      accessResource.TRANSACTION_REQUIRED, args);
				}
				Iterator i = persisted_objects.persistableIterator();

				while (i.hasNext()) {
					SecurityLabeled obj = (SecurityLabeled)i.next();
					_setSecurityLabels(obj, (Map<String,String>)map.get(obj), false, false);
				}

				dispatchAccessEvent("MODIFY_SECURITY_LABELS", persisted_objects);
			}
		}

		// Everything was persisted and handled above.
		if (persisted_objects.size() == objects.size())
			return;
		WTSet non_persisted_objects =
		CollectionsHelper.getNonPersistedSubSet(objects, true);
		Iterator i = non_persisted_objects.persistableIterator();

		while (i.hasNext()) {
			SecurityLabeled obj = (SecurityLabeled)i.next();
			// Non-persisted objects are labelled without the access check applied to persisted
			// ones.
			_setSecurityLabels(obj, (Map<String,String>)map.get(obj), false, false);
		}
	}

	private void throwNotAuthorizedException() throws NotAuthorizedException {
		// Without audit or report logging, a shared exception is thrown. It avoids building a
		// stack trace, but its trace is from class initialization. Otherwise a new exception
		// carries the current stack.
		if (!AccessControlServerHelper.isNotAuthorizedAuditEnabled() && !REPORT_LOGGER.isDebugEnabled()) {
			throwStaticNotAuthorizedException();
			return;
		}

		throw new NotAuthorizedException(null, "wt.access.accessResource", accessResource.NOT_AUTHORIZED_EXCEPTION, (Object[]) null);
	}

	private void throwStaticNotAuthorizedException() throws NotAuthorizedException {
		throw NOT_AUTHORIZED_EXCEPTION;
	}

	private void updateAdHocAcl(AdHocControlled obj) throws WTException  {
		QueryResult qr = PersistenceServerHelper.manager.expand(obj, "entry", AclEntryLink.class, true);

		// With no stored entries the entry set becomes null rather than empty. removePermissions
		// returns early on a null set.
		if (qr.size() == 0) {
			obj.setEntrySet(null);
			return;
		}

		Hashtable aclEntries = new Hashtable();

		while (qr.hasMoreElements()) {
			WTAclEntry entry = (WTAclEntry)qr.nextElement();
			WTPrincipalReference principal_ref = entry.getPrincipalReference();
			long newMask = entry.getPermissionMask();
			Long oldMask = (Long)aclEntries.get(principal_ref);

			// Several entries for one principal, for example under different owners, are merged by
			// OR. Example: 0b0011 and 0b0100 give 0b0111.
			if (oldMask != null) {
				newMask |= oldMask.longValue();
			}

			aclEntries.put(principal_ref, new Long(newMask));
		}

		AclEntrySet entrySet = new AclEntrySet();
		obj.setEntrySet(entrySet);

		Enumeration e = aclEntries.keys();

		while (e.hasMoreElements()) {
			WTPrincipalReference principal_ref = (WTPrincipalReference)e.nextElement();
			entrySet.setPositiveEntry(principal_ref,
			                          ((Long)aclEntries.get(principal_ref)).longValue());
		}
	}


    ///////////////////////////////////////////////////////////////////////////////
    // Private helper methods
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Reinstates the ad hoc acl entry set for a collection of AdHocControlled
     * objects. For internal use only.
     * @param objectCollection the set of objects for which to update the acl entry set
     **/
    private void updateAdHocAcls (WTSet objectCollection) throws WTException {
        if (objectCollection.isEmpty())
            return;
        // Nested as ACL id, then principal class name, then principal id, mapping to the OR of
        // every ad hoc mask that principal holds on that ACL. Several entries for one principal
        // collapse into one positive entry; masks 1 and 4 become 5.
        final Map aclMap = new HashMap();
        ResultProcessor resultProcessor = new ResultProcessor() {
            public void addElement (Object result) throws WTException {
                // Each query row is an array whose first element is the WTAclEntry.
                WTAclEntry aclEntry = (WTAclEntry) ((Object [])result)[0];
                Long aclId = new Long (aclEntry.getAclReference().getKey().getId());
                WTPrincipalReference principalRef = aclEntry.getPrincipalReference();
                String principalType =
                    principalRef.getKey().getClassname();
                Long principalId =
                    new Long (principalRef.getKey().getId());
                Map map = (Map) aclMap.get(aclId);
                if (map == null) {
                    map = new HashMap();
                    aclMap.put (aclId, map);
                }
                Map principalMap = (Map) map.get(principalType);
                if (principalMap == null) {
                    principalMap = new HashMap();
                    map.put(principalType, principalMap);
                }
                long subMask = aclEntry.getPermissionMask();
                Long permissionMask = (Long) principalMap.get(principalId);
                if (permissionMask != null)
                    subMask = subMask | permissionMask.longValue();
                principalMap.put(principalId, new Long(subMask));
            }
            public int size () {return 0;}
        };
        // A null principal reference asks for the entries of every principal, because the whole
        // entry set is rebuilt here.
        processAdHocEntries(objectCollection, (WTPrincipalReference) null,
            resultProcessor);
        Iterator iterator = objectCollection.persistableIterator();
        while (iterator.hasNext()) {
            AdHocControlled controlled = (AdHocControlled) iterator.next();
            Map map = (Map) aclMap.get(new Long(PersistenceHelper.getObjectIdentifier(controlled).getId()));
            // An object with no ad hoc entries at all ends up with a null entry set rather than an
            // empty one.
            if (map == null || map.isEmpty()) {
                controlled.setEntrySet(null);
                continue;
            }
            // The entry set is replaced rather than merged, so principals that no longer have
            // entries drop out.
            AclEntrySet entrySet = new AclEntrySet();
            controlled.setEntrySet (entrySet);
            for (Iterator mEntries = map.entrySet().iterator();
                mEntries.hasNext(); ) {
                Map.Entry mEntry = (Map.Entry) mEntries.next();
                String principalType = (String)mEntry.getKey();
                Map principalMap = (Map)mEntry.getValue();
                for (Iterator pMapEntries = principalMap.entrySet().iterator();
                    pMapEntries.hasNext(); ) {
                    Map.Entry pMapEntry = (Map.Entry) pMapEntries.next();
                    entrySet.setPositiveEntry (principalType,
                        (Long) pMapEntry.getKey(),
                        (Long) pMapEntry.getValue());
                }
            }
        }
    }

    /**
     * Update the ad hoc ACL entry for an object. For internal use only.
     * @param controlled the object for which to update the acl entry set
     **/
    private void updateAdHocAcl (AdHocControlled controlled, WTPrincipalReference principalRef)
    throws WTException {
        QueryResult qr = getAdHocEntries(controlled, principalRef);
        // OR of every ad hoc entry this principal holds on the object; entries with masks 2 and 8
        // give 10.
        long permissionMask = 0;
        while (qr.hasMoreElements())
            permissionMask =
                permissionMask |
                    ((WTAclEntry)qr.nextElement()).getPermissionMask();
        AclEntrySet entrySet = controlled.getEntrySet();
        // A zero mask removes only this principal's positive entry. Once nothing else remains, the
        // set is cleared to null, so an empty set is never left on the object.
        if (permissionMask == 0) {
            if (entrySet != null) {
                entrySet.removePositiveEntry (principalRef, false);
                if (entrySet.isEmpty())
                    controlled.setEntrySet (null);
            }
        } else {
            if (entrySet == null) {
                entrySet = new AclEntrySet();
                controlled.setEntrySet (entrySet);
            }
            entrySet.setPositiveEntry (principalRef, permissionMask);
        }
    }

    /**
     * Update the ad hoc acl entry set for a collection of AdHocControlled
     * objects. For internal use only.
     * @param objectCollection the collection of objects for which to update the
     * acl entry set
     **/
    private void updateAdHocAcls (WTCollection objectCollection,
        final WTPrincipalReference principalRef)
            throws WTException
    {
        if (objectCollection.isEmpty())
            return;
        // Maps an object ACL id to the OR of this principal's masks. Objects with no entries for
        // the principal get no key.
        final Map aclMap = new HashMap();
        ResultProcessor resultProcessor = new ResultProcessor() {
            public void addElement (Object result) throws WTException {
                WTAclEntry aclEntry = (WTAclEntry) ((Object [])result)[0];
                Long aclId = new Long (aclEntry.getAclReference().getKey().getId());
                long permissionMask = aclEntry.getPermissionMask();
                Long subMask = (Long) aclMap.get(aclId);
                if (subMask != null)
                    permissionMask = permissionMask | subMask.longValue();
                aclMap.put(aclId, new Long(permissionMask));
            }
            public int size () {return 0;}
        };
        processAdHocEntries (objectCollection, principalRef, resultProcessor);
        Iterator iterator = objectCollection.persistableIterator();
        while (iterator.hasNext()) {
            AdHocControlled controlled = (AdHocControlled) iterator.next();
            Long permissionMask = (Long) aclMap.get(new Long(PersistenceHelper.getObjectIdentifier(controlled).getId()));
            AclEntrySet entrySet = controlled.getEntrySet();
            // No key means the principal has no ad hoc entries left on this object. This is
            // handled the same way as a zero mask in updateAdHocAcl.
            if (permissionMask == null) {
                if (entrySet != null) {
                    entrySet.removePositiveEntry (principalRef, false);
                    if (entrySet.isEmpty())
                        controlled.setEntrySet (null);
                }
            } else {
                if (entrySet == null) {
                    entrySet = new AclEntrySet();
                    controlled.setEntrySet (entrySet);
                }
                entrySet.setPositiveEntry
                    (principalRef, permissionMask.longValue());
            }
        }
    }

    private void updatePolicyAcls (AccessSelector ruleSelector)
        throws WTException
    {
        // The single selector is wrapped in a set so that both overloads share one update path.
        // The checked veto exception is rethrown as WTException because this overload declares
        // only WTException.
        Set selectors = new HashSet();
        selectors.add(ruleSelector);
        try {
            updatePolicyAcls(selectors);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
    }

    /**
     * Update the ACLs of policy-based access controlled objects affected by
     * updates to the policy rules in an administrative domain. For internal use
     * only.
     * @param ruleSelectors access selectors for identifying the objects whose
     *                    access rights may be affected by policy rule changes
     **/
    private void updatePolicyAcls (Set <AccessSelector> ruleSelectors)
        throws WTException, WTPropertyVetoException
    {
        new UpdatePolicyAcls(getAclCache()).updatePolicyAcls(ruleSelectors);
    }

    /**
     * Update the ACLs of policy-based access controlled objects affected by
     * updates to policy rules in an administrative domain. For internal use
     * only.
     * @param domainRef the reference of an administrative domain whose default
     *                  access policy may have changed
     **/
    private void updatePolicyAcls (AdminDomainRef domainRef)
        throws WTException
    {
        // Rooting the selector at WTObject makes every object type in the domain a candidate for
        // recomputation.
        updatePolicyAcls (AccessSelector.newAccessSelector
            (domainRef,
             WTObject.class.getName(),
             "ALL"));
    }

    /**
     * Validates an AccessControlRule by applying the following constraints.
     * 1. AdminDomainRef should not be null.
     * 2. PrincipalRef should not be null.
     * 3. PrincipalRef should not be disabled.
     * 4. PrincipalRef should not be either Everyone or Owner if allExceptPrincipal
     *    flag is set to true.
     * 5. PrincipalRef should not be either Everyone or Owner if absoluteDenyPermissions
     *    are specified.
     * 6. At least one of grantPermissions, denyPermissions and absoluteDenyPermissions
     *    should contain applicable permissions.
     * @param rule AccessContolRule that needs to be validated and filtered
     * @return AccessControlRule after validating and filtering non applicable permissions
     **/
    private AccessControlRule validateAccessControlRule (AccessControlRule rule)
    throws WTException
    {
        WTPrincipalReference principalRef = rule.getPrincipalRef();
        AdminDomainRef domainRef = rule.getDomainRef();
        String typeId = rule.getTypeId();
        State state = rule.getState();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();
        AccessPermissionSet grantPermissions = rule.getGrantPermissions();
        AccessPermissionSet denyPermissions  = rule.getDenyPermissions();
        AccessPermissionSet absoluteDenyPermissions = rule.getAbsoluteDenyPermissions();

        if(LOGGER.isDebugEnabled())
            LOGGER.debug("validating AccessControlRule: "+rule);

        // check for bogus AdminDomainRef
        if ( domainRef == null ) {
            Object[] args = new Object[]{"domain_ref"};
            throw new WTInvalidParameterException (null,
                "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        // check for bogus PrincipalRef
        if ( principalRef == null ) {
            Object[] args = new Object[]{"principal_ref"};
            throw new WTInvalidParameterException (null,
                "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
        }

        //check if PrincipalRef is disabled.
        if ( principalRef.isDisabled()) {
            Object[] args = new Object[]{"principal_ref", principalRef};
            throw new WTInvalidParameterException (null,
                "wt.access.accessResource", accessResource.DELETED_PRINCIPAL, args);
        }

        //check if PrincipalRef is either The owner or Everyone. In this case,
        //allExceptPrincipalis a meaningless flag and should not be set to true.
        if ( principalRef.equals(
            WTPrincipalReference.OWNER) ||
                principalRef.equals(WTPrincipalReference.ALL) ) {
            if ( allExceptPrincipal ) {
                Object[] args = new Object[]{"all_except_principal",
                                              principalRef.getName()};
                throw new WTInvalidParameterException (null,
                    "wt.access.accessResource", accessResource.ALL_EXCEPT_PRINCIPAL_NOT_FOR_PSEUDO_ROLES, args);
            }
            //Also in this case, absoluteDenyPermissions flag is meaningless and
            //should not be specified.
            if (absoluteDenyPermissions != null && !absoluteDenyPermissions.isEmpty() ) {
                Object[] args = new Object[]{"absolute_deny_permissions",
                                              principalRef.getName()};
                throw new WTInvalidParameterException (null,
                    "wt.access.accessResource", accessResource.ABSOLUTE_DENY_NOT_FOR_PSEUDO_ROLES, args);
            }
        }

        // Applicable permissions are looked up for the type id of the resolved selector, not for
        // the rule's raw typeId.
        AccessSelector ruleSelector = getRuleSelector(domainRef, typeId, state);
        AccessPermissionSet applicablePermissions =
            getPermissionsForType(ruleSelector.getTypeId());

        //Filter 'all' permissions and remove non applicable permissions
        if ( grantPermissions != null && !grantPermissions.isEmpty() &&
             !grantPermissions.contains(AccessPermission.ALL) ) {
            grantPermissions = grantPermissions.getIntersection(applicablePermissions);
            rule.setGrantPermissions(grantPermissions);
        }
        if ( denyPermissions != null && !denyPermissions.isEmpty() &&
             !denyPermissions.contains(AccessPermission.ALL) ) {
            denyPermissions = denyPermissions.getIntersection(applicablePermissions);
            rule.setDenyPermissions(denyPermissions);
        }
        if ( absoluteDenyPermissions != null && !absoluteDenyPermissions.isEmpty() &&
             !absoluteDenyPermissions.contains(AccessPermission.ALL) ) {
            absoluteDenyPermissions = absoluteDenyPermissions.getIntersection(applicablePermissions);
            rule.setAbsoluteDenyPermissions(absoluteDenyPermissions);
        }

        //debug for permissions filtering
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("... filtered permissions: "+
                "\n    applicable "+
                (applicablePermissions == null ? "NULL" : applicablePermissions.getDisplay())+
                "\n    grant "+
                (grantPermissions == null ? "NULL" : grantPermissions.getDisplay())+
                "\n    deny "+
                (denyPermissions == null ? "NULL" : denyPermissions.getDisplay())+
                "\n    absolute deny "+
                (absoluteDenyPermissions == null ? "NULL" : absoluteDenyPermissions.getDisplay()) );

        //Atleast one of the permission flags should specify applicable permissions.
        if ( (grantPermissions == null || grantPermissions.isEmpty())&&
             (denyPermissions == null || denyPermissions.isEmpty()) &&
             (absoluteDenyPermissions == null || absoluteDenyPermissions.isEmpty()) ) {
            Object[] args = new Object[]{"grant_permissions", "deny_permissions",
                                          "absolute_deny_permissions"};
            throw new WTInvalidParameterException (null,
                "wt.access.accessResource", accessResource.APPLICABLE_PERMISSION_REQUIRED, args);
        }

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(" SACM.validateAccessControlRule >>> "+
                "returning AccessControlRule "+rule+ " after validating and filtering out"+
                " non applicable permissions");
        }

        return rule;
    }

    /**
     * From the given AccessControlRule the corresponding grant, deny and absolute deny
     * WTAclEntries are created. It checks whether entries for the principal reference
     * already exist and creates the WTAclEntries after associating them with the
     * AccessPolicyRule and its entry set.
     * @param rule AccessControlRule from which the corresponding
     * positive/negative WTAclEntries are created.
     * @param policyRule AccessPolicyRule the entries are associated with.
     * @return Map<Integer, WTAclEntry> of the grant, deny and absolute deny permissions.
     * The key is either 0, 1 or 2 which corresponds to AccessPermissionType GRANT, DENY
     * and ABSOLUTE_DENY respectively.
     **/
    private Map<Integer, WTAclEntry> validateAndConstructWTAclEntries
                (AccessControlRule rule, AccessPolicyRule policyRule)
    throws WTException, WTPropertyVetoException
    {
        if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(" SACM.validateAndConstructWTAclEntries >>> For AccessControlRule "+rule+
                 " and corresponding AccessPolicyRule "+policyRule);
        }

        // Keys are 0 for grant, 1 for deny and 2 for absolute deny. contributeToModifySummaryEvent
        // reads entries back by these same numbers.
        Map<Integer, WTAclEntry> entries = new HashMap<Integer, WTAclEntry>();

        AdminDomainRef domainRef = rule.getDomainRef();
        State state = rule.getState();
        String typeId = rule.getTypeId();
        WTPrincipalReference principalRef = rule.getPrincipalRef();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();
        AccessPermissionSet grantPermissions = rule.getGrantPermissions();
        AccessPermissionSet denyPermissions  = rule.getDenyPermissions();
        AccessPermissionSet absoluteDenyPermissions = rule.getAbsoluteDenyPermissions();
        WTAclEntry grantEntry = null;
        WTAclEntry denyEntry = null;
        WTAclEntry absoluteDenyEntry = null;

        // An entry is built only for a kind that has at least one permission. The returned map can
        // therefore hold one, two or three keys, but never a key whose permission set was empty.
        if ( grantPermissions != null && grantPermissions.size() > 0 )
            grantEntry = createPolicyEntry
                             (0,
                              principalRef,
                              allExceptPrincipal,
                              grantPermissions);
        if ( denyPermissions != null && denyPermissions.size() > 0 )
            denyEntry = createPolicyEntry
                            (1,
                             principalRef,
                             allExceptPrincipal,
                             denyPermissions);
        if ( absoluteDenyPermissions != null && absoluteDenyPermissions.size() > 0 )
            absoluteDenyEntry = createPolicyEntry
                                    (2,
                                     principalRef,
                                     allExceptPrincipal,
                                     absoluteDenyPermissions);

        //entrySet null check
        long grants = 0;
        long denies = 0;
        long absDenies = 0;
        AclEntrySet entrySet = policyRule.getEntrySet();
        if ( entrySet != null ) {
            // The three masks come back in the same 0, 1, 2 order as the keys of the returned map:
            // grant, deny, absolute deny.
            long[] permissionMasks =
                entrySet.getPermissionMasks (principalRef, allExceptPrincipal);
            grants = permissionMasks[0];
            denies = permissionMasks[1];
            absDenies = permissionMasks[2];
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("SACM.validateAndConstructWTAclEntries >>>  existing_grants: " +
                     grants+ " existing_denies " + denies + " existing_absDenies " + absDenies);
        }
        else {
            // A policy rule with no entry set gets a fresh one here, so the setters below always
            // have a set to write into.
            entrySet = new AclEntrySet();
            policyRule.setEntrySet(entrySet);
        }

        // Any nonzero mask already stored for this principal and allExceptPrincipal flag means a
        // rule already exists for this domain, type and state. Creation is refused, and the
        // message lists the existing grants, denies and absolute denies. The new entries built
        // above are dropped without being attached to the policy rule.
        if ( grants != 0 || denies != 0 || absDenies!= 0 ) {
            //PolicyRuleAlreadyExistsException.
            String adminDomainDisplayName =
                AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
            Object[] args = new Object[]{
                adminDomainDisplayName,
                TypedUtility.getExternalTypeIdentifier(typeId) != null ?
                    TypedUtility.getExternalTypeIdentifier(typeId) : typeId,
                state == null ? new WTMessage("wt.admin.adminResource", adminResource.ALL_STATES, null) : (Object) state,
                principalRef.getUniqueDisplayIdentifier(),
                allExceptPrincipal ? new WTMessage("wt.access.accessResource", accessResource.POLICY_ALL_EXCEPT_PRINCIPAL, (Object[]) null)
                    : new WTMessage("wt.access.accessResource", accessResource.POLICY_PRINCIPAL, (Object[]) null),
                new LocalizableMessageCollection(new AccessPermissionSet(grants)),
                new LocalizableMessageCollection(new AccessPermissionSet(denies)),
                new LocalizableMessageCollection(new AccessPermissionSet(absDenies))};

            throw new PolicyRuleAlreadyExistsException (
                "wt.access.accessResource",
                accessResource.POLICY_RULE_ALREADY_EXISTS,
                args);
        }
        else {
            // Entries are tied to the policy rule only after the duplicate check has passed.
            if ( grantEntry != null ) {
                entrySet.setPositiveEntry
                    (principalRef,
                     allExceptPrincipal,
                     grantEntry.getPermissionMask());

                grantEntry.setAcl(policyRule);
                entries.put(Integer.valueOf(0),grantEntry);
            }
            if ( denyEntry != null ) {
                entrySet.setNegativeEntry
                    (principalRef,
                     allExceptPrincipal,
                     denyEntry.getPermissionMask());

                    denyEntry.setAcl(policyRule);
                    entries.put(Integer.valueOf(1),denyEntry);
            }
            if ( absoluteDenyEntry != null ) {
                entrySet.setAbsNegativeEntry
                    (principalRef,
                     allExceptPrincipal,
                     absoluteDenyEntry.getPermissionMask());

                    absoluteDenyEntry.setAcl(policyRule);
                    entries.put(Integer.valueOf(2), absoluteDenyEntry);
            }

            if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(" SACM.validateAndConstructWTAclEntries >>> "+
                         "WTAclEntries created "+entries);
            }

            return entries;
        } //end of entry creation else block

    }

    /**
     * Contribute change details to the summary event being constructed.
     * @param summaryEvent which the details of the AccessControlRule need to be
     * contributed to
     * @param  rule AccessControlRule that needs to be contributed to the summary event
     * @param  entries Map of WTAclEntries corresponding to the AccessControlRule
     * @param  isUpdate flag to indicate the contribution is part of update
     * @param  isDelete flag to indicate the contribution is part of delete
     */
    private void contributeToModifySummaryEvent(ModifyAccessPolicySummaryEvent summaryEvent,
        AccessControlRule rule, Map<Integer, WTAclEntry> entries,
        boolean isUpdate, boolean isDelete)
    throws WTException {

        if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(" SACM.contributeToModifySummaryEvent >>>  For AccessControlRule " + rule +
                     " with WTAclEntrys " + entries);
        }

        //Rejects conflicting update and delete flags
        if (isUpdate && isDelete)
            throw new WTInvalidParameterException(" Invalid values for isUpdate " +
                "and isDelete, both cannot be set to true");

        WTPrincipalReference principalRef = rule.getPrincipalRef();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();
        String typeId = rule.getTypeId();
        AdminDomainRef domainRef = rule.getDomainRef();
        State state = rule.getState();
        // The domain is read through the reference; inflatePrincipalAndDomainRefs can load such
        // references in bulk beforehand.
        AdministrativeDomain domain = (AdministrativeDomain) domainRef.getObject();
        // A mask of 0 tells the summary event that the kind was removed. On delete, all three
        // kinds are reported as 0. On update, a kind with no new entry is reported as 0 only when
        // the rule's set is null and the rule still carries the id of an existing entry. On
        // create, a kind with no entry is not reported at all.
        if ( isDelete || entries.get(0) == null ) {
            if((isUpdate && rule.getGrantPermissions() == null && rule.getGrantEntryId() != null) ||
               isDelete ) {
                summaryEvent.contribute(domain, typeId, state,
                    principalRef, allExceptPrincipal,
                    AccessPermissionType.GRANT, 0L);
            }
        }
        else {
            summaryEvent.contribute(domain, typeId, state,
                principalRef, allExceptPrincipal, AccessPermissionType.GRANT,
                entries.get
                    (Integer.valueOf(0)).getPermissionMask());
        }

        if ( isDelete || entries.get(1) == null ) {
            if((isUpdate && rule.getDenyPermissions() == null  && rule.getDenyEntryId() != null) ||
               isDelete ) {
                summaryEvent.contribute(domain, typeId, state,
                    principalRef, allExceptPrincipal,
                    AccessPermissionType.DENY, 0L);
            }
        }
        else {
            summaryEvent.contribute(domain, typeId, state,
                principalRef, allExceptPrincipal, AccessPermissionType.DENY,
                entries.get
                    (Integer.valueOf(1)).getPermissionMask());
        }

        if ( isDelete || entries.get(2) == null ) {
            if( (isUpdate && rule.getAbsoluteDenyPermissions() == null && rule.getAbsoluteDenyEntryId() != null) ||
                 isDelete ) {
                summaryEvent.contribute(domain, typeId, state,
                    principalRef, allExceptPrincipal,
                    AccessPermissionType.ABSOLUTE_DENY, 0L);
            }
        }
        else {
            summaryEvent.contribute(domain, typeId, state,
                principalRef, allExceptPrincipal, AccessPermissionType.ABSOLUTE_DENY,
                entries.get
                    (Integer.valueOf(2)).getPermissionMask());
        }
   }


    /**
     * Method inflates given PrincipalReferences and AdminDomainRefs.
     * @param rules List of AccessControlRules for which the PrincipalRefs need to be inflated.
     **/
    private void inflatePrincipalAndDomainRefs(List<AccessControlRule> rules)
    throws WTException {
        long start = System.currentTimeMillis();

        // Using WTHashSets means a reference shared by several rules is inflated once, and each
        // set is inflated in one batch instead of one call per rule.
        WTSet refList = new WTHashSet();
        WTSet adminList = new WTHashSet();
        Iterator iterator = rules.iterator();
        while ( iterator.hasNext() ) {
            AccessControlRule rule = (AccessControlRule) iterator.next();
            if(LOGGER.isDebugEnabled())
            LOGGER.debug(" SACM.inflatePrincipalAndDomainRefs >>> Iterating over AccessControlRule "+rule);

            // Null rules in the list are skipped. A rule missing its domain or principal, however,
            // stops the whole call before anything is inflated.
            if ( rule == null )
                continue;

            AdminDomainRef domainRef = rule.getDomainRef();
            if ( domainRef == null ) {
                // must have at least an AdminDomainRef
                Object[] args = new Object[]{"domain_ref"};
                throw new WTInvalidParameterException (null,
                    "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
            }
            else {
                adminList.add(domainRef);
            }

            WTPrincipalReference principalRef = rule.getPrincipalRef();
            if ( principalRef == null ) {
                Object[] args = new Object[]{"principal_ref"};
                throw new WTInvalidParameterException (null,
                    "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
            }
            else {
                // The shared owner and everyone references are left out of the principal batch.
                if ( !principalRef.equals (WTPrincipalReference.ALL) &&
                     !principalRef.equals (WTPrincipalReference.OWNER) ) {
                    refList.add(principalRef);
                }
            }
        }

        // Inflate is skipped when a set is empty.
        if ( refList.size() > 0 )
            refList.inflate();

        if ( adminList.size() > 0 )
            adminList.inflate();

        if(LOGGER_PERFORMANCE.isDebugEnabled()) {
            long elapsed = System.currentTimeMillis() - start;
            LOGGER_PERFORMANCE.debug(
                "SACM.inflatePrincipalAndDomainRefs >>> Time take to inflate principal and domain refs "+
                elapsed);
        }
    }


    /**
     * There are three different type of entries (grant, deny, absolute deny)
     * depending on the PermissionType being GRANT, DENY or ABSOLUTE_DENY
     * respectively. This method processes each of them. If the AccessControlRule
     * has a non-empty AccessPermissionSet then creates or updates the corresponding
     * WTAclEntry. If the AccessPermissionSet happens to be null or empty and there is
     * a corresponding WTAclEntry then removes that WTACLEntry.
     * @param rule the AccessControlRule to be updated from
     * @param permissionType the PermissionType to be GRANT, DENY or ABSOLUTE_DENY
     * @param policyRule is the corresponding AccessPolicyRule
     * @param aclEntry is the corresponding WTAclEntry
     * @return WTAclEntry[] containing inserted, updated and deleted WTAclEntry if
     * any
     */
    private WTAclEntry[]  processWTAclEntryForUpdate
                    (AccessControlRule rule,
                     int permissionType,
                     AccessPolicyRule policyRule,
                     WTAclEntry aclEntry)
    throws WTException, WTPropertyVetoException
    {
        if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(" SACM.processWTAcLEntryForUpdate >>> For rule " + rule +
            ", Policy Rule " + policyRule + " permissionType " + permissionType + " WTAclEntry " + aclEntry);
        }

        // Slot 0 holds a created entry, slot 1 an updated one and slot 2 one to delete. At most
        // one slot is filled, and all three stay null when the rule has no permissions of this
        // kind and no entry existed.
        WTAclEntry[] entries = new WTAclEntry[3];
        AccessPermissionSet permissionSet = null;
        // The policy rule must already have an entry set whenever this call creates, updates or
        // removes an entry, because the set is used without a null check.
        AclEntrySet entrySet = policyRule.getEntrySet();
        WTPrincipalReference principalRef = rule.getPrincipalRef();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();

        // Any permissionType other than 0, 1 or 2 leaves permissionSet null, which is then handled
        // like an empty set.
        if ( permissionType == 0 )
            permissionSet = rule.getGrantPermissions();
        else if ( permissionType == 1 )
            permissionSet = rule.getDenyPermissions();
        else if ( permissionType == 2 )
            permissionSet = rule.getAbsoluteDenyPermissions();

        if ( permissionSet != null && permissionSet.size() > 0 ) {

            if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(" SACM.processWTAclEntryForUpdate >>> " +
                         "AccessPermissionSet  " + permissionSet.getDisplay());
            }

            if (aclEntry == null) {
                aclEntry = createPolicyEntry
                     (permissionType,
                      principalRef,
                      allExceptPrincipal,
                      permissionSet);

                 entrySet.setEntry(aclEntry);

                 aclEntry.setAcl(policyRule);
                 entries[0] = aclEntry;

                if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(" SACM.processWTAclEntryForUpdate >>> " +
                    "WTAclEntry to be created " + aclEntry);
                }
            }
            else {
                // The existing entry keeps its identity; only its mask is replaced by the full
                // mask of the new set, and the entry set is refreshed with it.
                aclEntry.setPermissionMask
                    (AccessPermission.getPermissionMask(permissionSet));
                entrySet.setEntry(aclEntry);
                 entries[1] = aclEntry;
                    if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" SACM.processWTAclEntryForUpdate >>> " +
                        "WTAclEntry to be updated " + aclEntry);
                    }
            }
        }
        else if (aclEntry != null) {
            // A null or empty set for this kind, when an entry exists, means the kind was cleared
            // in the rule, so its entry leaves the policy rule's entry set.
            entrySet.removeEntry(aclEntry);
            entries[2] = aclEntry;
            if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(" SACM.processWTAclEntryForUpdate >>> " +
                "WTAclEntry to be deleted " + aclEntry);
            }
        }

        return entries;
    }

    /**
     * A PolicyRuleDoesNotExistException is thrown.
     * This method simply creates the appropriate
     * exception with a similar signature as PolicyRuleAlreadyExistsException.
     *  @param rule the AccessControlRule to form message for the exception
     */

    private void throwPolicyRuleDoesNotExistException(AccessControlRule rule)
    throws WTException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("SACM.throwPolicyRuleAlreadyExistsException >>> For AccessControlRule "+rule);
        }
        AdminDomainRef domainRef = rule.getDomainRef();
        String typeId = rule.getTypeId();
        State state = rule.getState();
        WTPrincipalReference principalRef = rule.getPrincipalRef();
        boolean allExceptPrincipal = rule.isAllExceptPrincipal();

        String adminDomainDisplayName =
            AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef);
        Object[] args = new Object[]{
            adminDomainDisplayName,
            typeId,
            state == null ? new WTMessage("wt.admin.adminResource", adminResource.ALL_STATES, null) : (Object) state,
            principalRef.getUniqueDisplayIdentifier(),
            allExceptPrincipal ? new WTMessage("wt.access.accessResource", accessResource.POLICY_ALL_EXCEPT_PRINCIPAL, (Object[]) null)
                : new WTMessage("wt.access.accessResource", accessResource.POLICY_PRINCIPAL, (Object[]) null)};

        // Always throws. The arguments match the first five of PolicyRuleAlreadyExistsException,
        // without the permission lists, and typeId is shown as given rather than as an external
        // type identifier.
        throw new PolicyRuleDoesNotExistException("wt.access.accessResource",
            accessResource.POLICY_RULE_DOES_NOT_EXIST, args);
    }
}
