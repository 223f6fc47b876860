package wt.access;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.admin.PolicyRuleDoesNotExistException;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class StandardAccessControlManager extends StandardManager implements AccessControlManager,
        AccessControlManagerSvr, Serializable {
    /**
     * Index 0 refers to the first and only class of the query, AccessPolicyRule.
     */
    private static final int[] FROM_INDEX = new int[]{0};

    private static final Logger API_CALLER_LOGGER = LogR.getLogger("wt.access.API.caller");
    private static final Logger API_EXECUTION_LOGGER = LogR.getLogger("wt.access.API.execution");
    private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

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
                    (ObjectIdentifier) adminDomain.getKey());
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

            HashMap entryMap = (HashMap) map.get(key);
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
                HashMap entryMap = (HashMap) map.get(selector);

                //compress map into set of AccessControlRules and add to rule collection
                for (Iterator ii = entryMap.entrySet().iterator(); ii.hasNext();) {
                    Map.Entry entry2 = (Map.Entry) ii.next();
                    WTPrincipalReference ref = (WTPrincipalReference) entry2.getKey();
                    AccessPermissionSet[] aps = (AccessPermissionSet[]) entryMap.get(ref);

                    // indices 0-2 hold the positive entries, 3-5 the all-except entries
                    boolean positive = !(aps[0] == null && aps[1] == null && aps[2] == null);
                    // A principal can yield up to two rules, one positive and one all-except.
                    boolean negative = !(aps[3] == null && aps[4] == null && aps[5] == null);

                    // rules of a deleted principal are deleted rather than returned
                    if (positive && isPrincipalDeleted(ref)) {
                        AdminDomainRef adr = AdminDomainRef.newAdminDomainRef((ObjectIdentifier) selector.getOwnerRef().getKey());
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
                DomainAdministeredHelper.getAdminDomainRef((DomainAdministered) ac);
        if (adminDomain == null) {
            Object[] args = {ac.getClass(),
                    IdentityFactory.getDisplayIdentity(ac), };
            throw new WTRuntimeException(null, "wt.admin.adminResource", "9", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (permission == null) {
            Object[] args = new Object[]{"permission"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        // An owner id of 0 is rejected because the overloads without an owner pass 0.
        if (ownerId == 0) {
            Object[] args = new Object[]{"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", args);
        }

        if (permission == null) {
            Object[] args = new Object[]{"permission"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        // Both null and empty sets are rejected, and always after the key check, so a missing key
        // is reported first.
        if (permission == null || permission.size() == 0) {
            Object[] args = new Object[]{"permissions"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (ownerId == 0) {
            Object[] args = new Object[]{"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", args);
        }

        if (permission == null || permission.size() == 0) {
            Object[] args = new Object[]{"permissions"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (permission == null || permission.size() == 0) {
            Object[] args = new Object[]{"permissions"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (ownerId == 0) {
            Object[] args = new Object[]{"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", args);
        }

        if (permission == null || permission.size() == 0) {
            Object[] args = new Object[]{"permissions"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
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
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", args);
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
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", args);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (destObj == null) {
            Object[] args = new Object[]{"target"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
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
                // The codes 2 and 12 are the java.sql.Types values NUMERIC and VARCHAR. They must
                // line up one-to-one with args: source id, destination id, destination class name,
                // null, 1.
                int[] sqlTypes = new int[]{2, 2, 12, 12, 2};

                // copy the entries in the database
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
            // NUMERIC, VARCHAR, NUMERIC, in the same order as args.
            int[] sqlTypes = new int[]{2, 12, 2};

            // remove the destination's entries in the database
            PersistentObjectManager.getPom().executeCall("AdHocAccessPK.RemovePermissions",
                    args, sqlTypes, (Integer) null);
        }

        // clear out the destObj's cache
        destObj.setEntrySet(null);

        return destObj;
    }

}
