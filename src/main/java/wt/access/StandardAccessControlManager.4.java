package wt.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainServerHelper;
import wt.events.summary.ModifyAccessPolicySummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * Standard implementation of the access control manager services.
 */

public class StandardAccessControlManager
        extends StandardManager
        implements AccessControlManager, AccessControlManagerSvr,
        Serializable {

    /**
     * Static, so every instance of this manager shares one cache.
     */
    private static AclCache aclCache;

    /**
     * Single from-clause index used when appending where conditions.
     */
    private static final int[] FROM_INDEX = { 0 };

    // Grant, deny and absolute deny permission types
    private static final int[] PERMISSION_TYPES = { 0, 1, 2 };

    private static final Logger POLICY_LOGGER =
            LogR.getLogger("wt.access.evaluation.policyACL");
    private static final Logger REPORT_LOGGER =
            LogR.getLogger("wt.access.evaluation.report");
    private static final Logger API_CALLER_LOGGER =
            LogR.getLogger("wt.access.API.caller");
    private static final Logger API_PARAMETERS_LOGGER =
            LogR.getLogger("wt.access.API.parameters");
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
    private static final Logger LOGGER_PERFORMANCE = LogR
            .getLogger(CLASSNAME + ".Performance");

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
                AccessControlRule rule = (AccessControlRule) rules.get(key);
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
                    AccessControlRule modifiedRule = (AccessControlRule) rules.get(key);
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
            throw new AccessControlException(null, "wt.access.accessResource", "3", null);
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
                QueryResult qr2 = PersistenceServerHelper.manager.query(qs);
                if (qr2.size() == 1) {
                    acl = (PolicyAcl) qr2.nextElement();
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
            throw new AccessControlException(null, "wt.access.accessResource", "4", null);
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

}
