package wt.access;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.identity.IdentityFactory;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTRuntimeException;
import wt.verification.VerificationHelper;

/**
 * Access checks for single objects, collections and surrogates. Each check runs the same stages in
 * order: policy ACL, owner rights, ad hoc ACL, administrative lock, then security labels. Policy,
 * owner and ad hoc entries only add bits to the allowed mask. The lock and the labels can only
 * take access away from a principal who was already allowed.
 */
public class StandardAccessControlManager extends StandardManager implements AccessControlManager,
        AccessControlManagerSvr, Serializable {
    /**
     * Global switch for _hasAccess: it evaluates permissions only when both this flag and the
     * session's access-enforced flag are set, and otherwise returns true.
     */
    private static boolean enforce;

    // mask of READ permission
    private static final long READ_MASK = AccessPermission.getPermissionMask(AccessPermission.READ);

    // mask of ADMINISTRATIVE permission
    private static final long ADMINISTRATIVE_MASK = AccessPermission.getPermissionMask(AccessPermission.ADMINISTRATIVE);

    // mask of ALL_AUTHORITY_PERMISSIONS
    private static final long ALL_MASK = AccessPermission.getPermissionMask(AccessPermission.ALL);

    /**
     * Maps a lock type to the permission bits still usable while that lock is enforced. A lock
     * type with no entry does not restrict access.
     */
    private static Map<AdministrativeLockType, Long> ADMIN_LOCK_MASKS;
    private static boolean securityLabelsEnabled;
    private SecurityLabelsConfiguration slConfig;
    private static boolean statusProfilingEnabled = false;
    private static final Logger REPORT_LOGGER = LogR.getLogger("wt.access.evaluation.report");
    private static final Logger SECURITY_LABELS_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels");
    /**
     * When set, a null object passed to _hasAccess raises WTInvalidParameterException instead of
     * being allowed.
     */
    private static boolean VALIDATE_ACCESS_CHECKS;

    /**
     * Single-object check. A null user always throws. A null object is allowed unless
     * VALIDATE_ACCESS_CHECKS is set. The result is false only when enforcement is on and some
     * stage denies.
     */
    private boolean _hasAccess(WTPrincipal user, Object obj, AccessPermission permission) throws WTException {
        if (user == null) {
            Object[] args = { "user" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (obj == null) {
            if (VALIDATE_ACCESS_CHECKS) {
                Object[] args = { "object" };
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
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
                throw new WTInvalidParameterException(null, "wt.access.accessResource", "21", args);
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
                                throw new WTRuntimeException(null, "wt.access.accessResource", "27", (Object[]) null);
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
                                throw new WTRuntimeException(null, "wt.access.accessResource", "27", (Object[]) null);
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
            NotAuthorizedException exc = new NotAuthorizedException(null, "wt.access.accessResource", "19",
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
                    throw new WTRuntimeException(null, "wt.admin.adminResource", "9", args);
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
                            throw new WTRuntimeException(null, "wt.access.accessResource", "27", (Object[]) null);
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
}
