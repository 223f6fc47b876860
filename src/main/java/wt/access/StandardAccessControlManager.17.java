package wt.access;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceResolver;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTRuntimeException;
import wt.verification.VerificationHelper;

public class StandardAccessControlManager extends StandardManager implements AccessControlManager,
        AccessControlManagerSvr, Serializable
{
    private static boolean enforce;
    private static final ReferenceResolver REF_RESOLVER = new ReferenceResolver(ObjectReference.class);
    private static final long ADMINISTRATIVE_MASK = AccessPermission
            .getPermissionMask(AccessPermission.ADMINISTRATIVE);
    private static final long ALL_MASK = AccessPermission.getPermissionMask(AccessPermission.ALL);
    private static final int[] FROM_INDEX =
        { 0 };
    private static Map<AdministrativeLockType, Long> ADMIN_LOCK_MASKS;
    private static boolean securityLabelsEnabled;
    private SecurityLabelsConfiguration slConfig;
    private static boolean permissionsProfilingEnabled = false;

    private static final Logger REPORT_LOGGER = LogR.getLogger("wt.access.evaluation.report");

    private static final Logger SECURITY_LABELS_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels");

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
                            throw new WTRuntimeException(null, "wt.access.accessResource", "27",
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }
        else if (controlled == null)
        {
            Object args[] =
                { "object" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }
        else if (principal_ref == null)
        {
            Object args[] =
                { "principal_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }
        else if (objects == null)
        {
            Object args[] =
                { "objects" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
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

        sc = new SearchCondition(WTAclEntry.class, "principalReference.key", "=", (ObjectIdentifier) principal_ref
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }
        else if (type_id == null)
        {
            Object args[] =
                { "type_id" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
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

}
