package wt.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.events.summary.ModifySecurityLabelsSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.OidObjectList;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.PersistentObjectManager;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NullTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * This class is responsible for the enforcement of programmatic access
 * control.
 */
public class StandardAccessControlManager
        extends StandardManager
        implements AccessControlManager, AccessControlManagerSvr, Serializable {
    /**
     * Class index list for queries whose single class sits at position 0.
     */
    private static final int[] FROM_INDEX = {0};
    private static final Logger EVENT_LOGGER = LogR.getLogger("wt.access.evaluation.events");
    private static final Logger POLICY_LOGGER = LogR.getLogger("wt.access.evaluation.policyACL");
    private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");
    /**
     * False unless set. When true, both copyPermissions methods require an active transaction
     * before touching persisted targets.
     */
    private static boolean VALIDATE_TRANSACTION;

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
                Map map1 = new HashMap();
                while (qr.hasMoreElements()) {
                    Persistable[] ary = (Persistable[]) qr.nextElement();
                    WTAclEntry entry = (WTAclEntry) ary[idxAE];
                    AccessPolicyRule rule = (AccessPolicyRule) ary[idxAPR];
                    AccessSelector selector = rule.getSelector();
                    WTPrincipalReference pRef = entry.getPrincipalReference();
                    // Selectors are grouped by principal reference; the set drops a selector
                    // repeated for the same principal.
                    Set set2 = (Set) map1.get(pRef);
                    if (set2 == null) {
                        set2 = new HashSet();
                        map1.put(pRef, set2);
                    }
                    set2.add(selector);
                }
                StringBuilder builder = new StringBuilder();
                for (Iterator param = set.persistableIterator(); param.hasNext(); ) {
                    WTPrincipal prinString = (WTPrincipal) param.next();
                    WTPrincipalReference riString = WTPrincipalReference.newWTPrincipalReference(prinString);
                    // The lookup depends on a reference rebuilt from the principal being equal to
                    // the one stored on the entry.
                    Set selectors = (Set) map1.get(riString);
                    // Principals not referenced by any policy rule have no entry
                    if (selectors == null) {
                        continue;
                    }
                    for (Iterator iterator = selectors.iterator(); iterator.hasNext(); ) {
                        AccessSelector selector = (AccessSelector) iterator.next();
                        String state = selector.getStateName();
                        String principals = prinString.getName();
                        AdminDomainRef objectRef = AdminDomainRef.newAdminDomainRef(
                                (ObjectIdentifier) selector.getOwnerRef().getKey());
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
            throw new AccessControlException(new WTMessage("wt.access.accessResource", "44", null).getLocalizedMessage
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
                Map map1 = getSecurityLabelsCookie((SecurityLabeled) domainPersistable).getSecurityLabelsMap();
                SecurityLabels slc = getSecurityLabelsCookie((SecurityLabeled) objectPersistable);
                Map map2 = slc.getSecurityLabelsMap();
                if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
                    API_PARAMETERS_LOGGER.trace("checkForSecurityLabelChanges: working copy = " + map1
                            + ", original = " + map2 + ", changed = " + !map1.equals(map2));
                }
                // Map.equals treats maps with the same label keys and values as unchanged,
                // whatever their order.
                if (!map1.equals(map2)) {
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
                AccessPolicyRule AccessPolicyRule = (AccessPolicyRule) (((Object[]) (Object[]) object)[0]);
                AccessSelector AccessSelector = AccessPolicyRule.getSelector();
                // The query narrows by ancestor domain only; the check that a rule's selector is
                // more general than the requested one happens here, in memory.
                if (AccessSelector.isMoreGeneral(selector)) {
                    ruleList.add(AccessPolicyRule);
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
                    WTAclEntry WTAclEntry = (WTAclEntry) (((Object[]) (Object[]) object)[0]);
                    WTPrincipalReference principalRef = WTAclEntry.getPrincipalReference();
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
                                WTAclEntry.setPrincipalReference(individualRef);
                            } catch (WTPropertyVetoException e) {
                                throw new WTException(e);
                            }
                        } else {
                            // A role that resolves to no principal in that container adds nothing;
                            // its entry is dropped rather than merged.
                            return;
                        }
                    }
                    entrySet.mergeEntry(WTAclEntry);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] { "source" });
        }
        if (target == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] { "target" });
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
                    throw new WTException(null, "wt.access.accessResource", "29", new Object[] { "copyPermissions" });
                }
            }
            long sourceID = PersistenceHelper.getObjectIdentifier(source).getId();
            long targetID = PersistenceHelper.getObjectIdentifier(target).getId();
            String targetClass = PersistenceHelper.getObjectIdentifier(target).getClassname();
            Object[] arrayOfObject = new Object[]{new Long(sourceID), new Long(targetID), targetClass, ownerEntryID, new Long(0L)};
            // One type code for each argument in arrayOfObject, at the same position; the two
            // arrays must change together.
            int[] arrayOfInt = new int[]{2, 2, 12, 12, 2};
            PersistentObjectManager.getPom().executeCall("AdHocAccessPK.CopyPermissions", arrayOfObject, arrayOfInt,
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] { "source" });
        }
        if (collection == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] { "targets" });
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
                    throw new WTException(null, "wt.access.accessResource", "29", new Object[] { "copyPermissions" });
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
                Enumeration e2 = qr.reset();
                while (e2.hasMoreElements()) {
                    WTAclEntry WTAclEntry = (WTAclEntry) e2.nextElement();
                    // Unlike the single-target copy, each source entry is added as is, with no
                    // comparison or merge against the target's pending mask.
                    targetSet.setPendingEntry(WTAclEntry);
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
        // The domain is appended only for PolicyAccessControlled objects, which are cast to
        // DomainAdministered for it.
        if (objectToProtect instanceof PolicyAccessControlled) {
            AdminDomainRef domainRef = ((DomainAdministered) objectToProtect).getDomainRef();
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

}
