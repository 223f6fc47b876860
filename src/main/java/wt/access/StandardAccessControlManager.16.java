package wt.access;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainServerHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.sharing.DataSharingHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.project.Role;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class StandardAccessControlManager extends StandardManager implements AccessControlManager,
        AccessControlManagerSvr, Serializable {
    private static final String WTROLEPRINCIPAL_CLASSNAME = WTRolePrincipal.class.getName();
    private static final long CHANGE_PERMISSIONS_MASK = AccessPermission.getPermissionMask(AccessPermission.CHANGE_PERMISSIONS);
    private static final long ADMINISTRATIVE_MASK = AccessPermission.getPermissionMask(AccessPermission.ADMINISTRATIVE);
    private static final long ALL_MASK = AccessPermission.getPermissionMask(AccessPermission.ALL);
    /**
     * Maps each lock type to the permissions that stay editable while that lock is enforced.
     */
    private static Map<AdministrativeLockType, Long> ADMIN_LOCK_MASKS;
    private static final Logger API_EXECUTION_LOGGER = LogR.getLogger("wt.access.API.execution");
    private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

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
                        throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", params);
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
                        throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", params);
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
}
