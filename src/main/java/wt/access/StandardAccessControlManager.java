package wt.access;
import com.ptc.core.meta.common.IdentifierFactory;

import java.io.Serializable;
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
    private static final NotAuthorizedException NOT_AUTHORIZED_EXCEPTION = new NotAuthorizedException(null, RESOURCE, "19", (Object[]) null);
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
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, "19", args);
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

                    WTMessage wtm = new WTMessage(RESOURCE, "15", args);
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
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, "19", args);
        }

        if (objects == null) {
            Object[] args = { "objects" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, "19", args);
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
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, "19", args);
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
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, "19", args);
        }

        if (objects == null) {
            Object[] args = { "objects" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, "19", args);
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
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, "19", args);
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
        Enumeration enum1 = objects.elements();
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

        while (enum1.hasMoreElements()) {
            ++unfilteredSize;

            Object obj = enum1.nextElement();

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
            throw new WTInvalidParameterException(ADMIN_RESOURCE, "19", args);
        }

        if (objects == null) {
            Object[] args = { "objects" };
            throw new WTInvalidParameterException(ADMIN_RESOURCE, "19", args);
        }

        // The argument checks run before the empty and enforcement checks, so bad arguments are
        // rejected even when access is not enforced.
        if (permissions == null || permissions.isEmpty()) {
            Object[] args = { "permissions" };
            throw new WTInvalidParameterException(RESOURCE, "24", args);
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

}
