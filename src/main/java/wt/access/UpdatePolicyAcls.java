/*
 * Keeps stored policy ACLs and the ACL cache in step after access selectors change.
 * updatePolicyAcls collects the selectors' domains and every descendant domain. Past a configured
 * count it deletes the matching policy ACLs; otherwise it rebuilds them in domain batches. A
 * rebuild chains three query processors: GetPolicyAclsProcessor picks the ACLs a changed selector
 * covers, PolicyRuleResultProcessor gathers covering rules from their domains and ancestors, and
 * WTAclEntryResultProcessor merges those rules' entries into the emptied entry sets before saving.
 * Domain trees are read with id-only queries one level at a time, and cache updates are tied to
 * the transactions through commit and rollback listeners.
 */
package wt.access;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.runtime.server.TypeModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Recomputes the PolicyAcls of administrative domains when access selectors change.
 */
public class UpdatePolicyAcls {

    /**
     * Type model service, looked up once in the static initializer.
     * deletePolicyAcls(AccessSelector) uses it to widen a selector's type to all of its descendant
     * types.
     */
    private static TypeModel TYPE_MODEL;

    /**
     * Single-element index array passed to every appendWhere. Each query in this class puts
     * exactly one class in its from list, so index 0 names that class for the condition.
     */
    private static final int[] FROM_INDEX = {0};
    /**
     * Largest number of affected domains (the selectors' domains plus all their descendants) that
     * updatePolicyAcls still recomputes. Above it the ACLs are deleted instead. A missing property
     * gives 10000, and a zero or negative value is also replaced by 10000.
     */
    private static final int POLICY_ACL_DOMAIN_THRESHOLD;
    /**
     * Number of domains handed to processPolicyAclDomains at a time. It is read without a range
     * check. With zero or less, the size test in updatePolicyAcls is true after every add, so each
     * domain becomes its own batch.
     */
    private static final int POLICY_ACL_DOMAIN_BATCH_SIZE;
    /**
     * Number of collected rules at which PolicyRuleResultProcessor flushes them through
     * processPolicyRules. It is also read without a range check: zero or less flushes after every
     * rule added.
     */
    private static final int POLICY_ACL_RULE_BATCH_SIZE;

    /**
     * Logger for the recompute steps. Most messages are guarded by isDebugEnabled because they
     * print whole collections of selectors, domains or ACLs.
     */
    private static final Logger POLICY_LOGGER = LogR.getLogger("wt.access.evaluation.policyACL");
    /**
     * Separate logger, used only for the elapsed-time line written at the end of updatePolicyAcls.
     */
    private static final Logger PERFORMANCE_LOGGER = LogR.getLogger("wt.access.UpdatePolicyAcls.performance");

    /**
     * Cache of policy ACLs keyed by selector. Rebuilt ACLs are put here before commit and evicted
     * again on rollback. ACLs found deleted are evicted at once, and domain-wide evictions wait
     * for commit.
     */
    private final AclCache aclCache;
    /**
     * Child-to-parent domain ids recorded whenever getDescendantDomainOids walks down the tree. It
     * is cleared only at the start of updatePolicyAcls, so walks made by deletePolicyAcls(Set) in
     * between add to it.
     */
    private final Map<ObjectIdentifier, ObjectIdentifier> childOidToParentOid = new HashMap<ObjectIdentifier, ObjectIdentifier>();

    static {
        // Reads the tuning properties and the type model once per class load. Any failure is
        // printed to standard error and rethrown as ExceptionInInitializerError, so every later
        // use of the class fails with NoClassDefFoundError.
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            int threshold = properties.getProperty("wt.access.policyAclDomainThreshold", 10000);
            POLICY_ACL_DOMAIN_THRESHOLD = threshold > 0 ? threshold : 10000;
            POLICY_ACL_DOMAIN_BATCH_SIZE = properties.getProperty("wt.access.policyAclDomainBatchSize", 10000);
            POLICY_ACL_RULE_BATCH_SIZE = properties.getProperty("wt.access.policyAclRuleBatchSize", 10000);
            TYPE_MODEL = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null);
        }
        catch (Throwable t) {
            System.err.println("Error initializing " + UpdatePolicyAcls.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Merges the ACL entries of the collected policy rules into the affected policy ACLs.
     */
    protected class WTAclEntryResultProcessor implements ResultProcessor {

        /**
         * Affected ACLs grouped under every domain from their own domain up to the top, as built
         * by buildAffectedPolicyAclsByDomain. The same map object the creating
         * PolicyRuleResultProcessor holds is used here.
         */
        Map<AdminDomainRef, Set<PolicyAcl>> affectedPolicyAclsByDomain = null;
        /**
         * Current rule batch keyed by reference. This is the very map the caller clears right
         * after the query, so it is only valid for one processPolicyRules call.
         */
        Map<ObjectReference, AccessPolicyRule> policyRules = null;
        /**
         * Owning domains of the affected ACLs. They are refreshed in the constructor so addElement
         * can read each domain's container without loading it again.
         */
        WTHashSet domains = new WTHashSet();

        public WTAclEntryResultProcessor(Map<AdminDomainRef, Set<PolicyAcl>> affectedPolicyAclsByDomain, Map<ObjectReference, AccessPolicyRule> policyRules) throws WTException {
            this.affectedPolicyAclsByDomain = affectedPolicyAclsByDomain;
            this.policyRules = policyRules;
            // Refresh all of the domains we are merging entries for.
            for (Set<PolicyAcl> acl : affectedPolicyAclsByDomain.values()) {
                for (PolicyAcl policyAcl : acl) {
                    // The owner reference of each ACL's selector is its administrative domain. An
                    // ACL listed under several ancestor domains adds the same reference
                    // repeatedly, but the set keeps it once.
                    ObjectReference rule = policyAcl.getSelector().getOwnerRef();
                    domains.add(rule);
                }
            }
            // Forced reload with access checks disabled, so every domain object is current before
            // addElement reads its container reference. A property veto from any setter surfaces
            // as WTException.
            RefreshSpec refreshSpec = new RefreshSpec();
            try {
                refreshSpec.setDeleteAction(1);
                refreshSpec.setForceRefresh(true);
                refreshSpec.setDisableAccess(true);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            CollectionsHelper.manager.refresh(domains, refreshSpec);
        }

        /**
         * Result processing method.
         *
         * @throws WTException invalid result from query,  or error processing result
         */
        public void addElement(Object element) throws WTException {
            // Each row is an Object[] whose first column is the selected WTAclEntry. Its rule is
            // found through the entry's ACL reference, which the query limited to the ids of the
            // current rule batch.
            WTAclEntry entry = (WTAclEntry) ((Object[]) (Object[]) element)[0];
            AccessPolicyRule rule = (AccessPolicyRule) policyRules.get(entry.getAclReference());
            AccessSelector selector = rule.getSelector();
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("=> WTAclEntryResultProcessor- entry: " + entry + ", rule: " + rule);
            }
            // Only compare this entry with the policy acls that contain its domain.
            Set<PolicyAcl> policyAclsToExamine = affectedPolicyAclsByDomain.get(selector.getOwnerRef());
            // Check to make sure that they are really ones that we should merge the
            // entry into
            if (policyAclsToExamine != null) {
                Set<PolicyAcl> mergeToPolicyAcls = new HashSet<PolicyAcl>();
                for (Iterator<PolicyAcl> iter = policyAclsToExamine.iterator(); iter.hasNext(); ) {
                    PolicyAcl acl = iter.next();
                    // PolicyRuleResultProcessor required the rule to cover at least one ACL in
                    // this group. Other ACLs in the same group may still not be covered, so each
                    // one is tested again here.
                    if (selector.isMoreGeneral(acl.getSelector())) {
                        if (POLICY_LOGGER.isDebugEnabled()) {
                            POLICY_LOGGER.debug("=> WTAclEntryResultProcessor- merging entry: " + entry + " to PolicyAcl: " + acl);
                        }
                        mergeToPolicyAcls.add(acl);
                    }
                }
                if (!mergeToPolicyAcls.isEmpty()) {
                    // Computed once per entry, before the per-ACL loop. principalRef therefore
                    // keeps the original reference, even after the loop rewrites the entry's
                    // principal for an earlier ACL.
                    WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(entry.getPrincipalReference());
                    boolean refersToRolePrincipal = principalRef.getReferencedClass().isAssignableFrom(WTRolePrincipal.class);

                    for (Iterator<PolicyAcl> iter = mergeToPolicyAcls.iterator(); iter.hasNext(); ) {
                        PolicyAcl acl = iter.next();
                        // A role is resolved against the container of this ACL's own domain. The
                        // same role entry can therefore become a different principal for each ACL,
                        // and the entry is rewritten each time before it is merged.
                        if (refersToRolePrincipal) {
                            // translate the role to a resolved principal and
                            // store that resolved principal in the entry
                            ObjectReference ownerRef = acl.getSelector().getOwnerRef();
                            AdministrativeDomain domain = (AdministrativeDomain) domains.getReference(ownerRef).getObject();
                            WTContainerRef container = domain.getContainerReference();
                            WTPrincipalReference resolvedRef = OrganizationServicesHelper.manager.resolveRolePrincipal(principalRef, container);
                            // if the resolved principal is null, the entry doesn't apply to anyone
                            if (resolvedRef == null) {
                                // Skips only this ACL. The role may still resolve for other ACLs
                                // whose domains sit in other containers.
                                continue;
                            }
                            try {
                                entry.setPrincipalReference(resolvedRef);
                            }
                            catch (WTPropertyVetoException wtpve) {
                                throw new WTException(wtpve);
                            }
                        }

                        // add the entry to the entry set of each of these policy ACLs
                        acl.getEntrySet().mergeEntry(entry);
                    }
                }
            }
        }

        /**
         * Always zero. Results are written straight into the ACL entry sets and are not counted.
         */
        public int size() {
            return 0;
        }

        /**
         * Selects every WTAclEntry whose ACL reference id is one of the current batch's rule ids.
         * The rule batch size bounds the length of this id list.
         */
        public QuerySpec getQuerySpec() throws WTException {
            QuerySpec querySpec = new QuerySpec(WTAclEntry.class);
            querySpec.setQueryLimit(-1);
            WTSet ruleRefs = new WTHashSet(policyRules.values());
            querySpec.appendWhere(
                    new SearchCondition(WTAclEntry.class, "aclReference.key.id", ruleRefs.toIdArray()),
                    FROM_INDEX);
            return querySpec;
        }
    }

    /**
     * Collects the access policy rules that apply to a set of affected ACLs, and in batches has
     * WTAclEntryResultProcessor merge their entries. Callers run getQuerySpec through a query with
     * this processor, then call processPolicyRules once more to flush the last partial batch.
     */
    protected class PolicyRuleResultProcessor implements ResultProcessor {

        /**
         * The ACLs being rebuilt; this field is read only for debug output.
         */
        Set<PolicyAcl> policyAcls = null;
        Map<AdminDomainRef, Set<PolicyAcl>> affectedPolicyAclsByDomain = null;
        /**
         * Rules collected since the last flush; processPolicyRules empties it after each batch.
         */
        Map<ObjectReference, AccessPolicyRule> policyRules =  new HashMap<ObjectReference, AccessPolicyRule>();
        /**
         * Every domain on the path from an affected ACL's domain up to the top. Rules are searched
         * only in these domains.
         */
        WTSet contributingDomains = null;

        public PolicyRuleResultProcessor(Set<PolicyAcl> policyAcls) throws WTException {
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("=> IN: PolicyRuleResultProcessor constructor- policyAcls: " + policyAcls);
            }
            this.policyAcls = policyAcls;

            // Built first, because its key set already holds exactly the affected domains and all
            // their ancestors.
            affectedPolicyAclsByDomain = buildAffectedPolicyAclsByDomain(policyAcls);
            contributingDomains = new WTHashSet();
            // find the ancestor containment domains of the modified domains
            Set<AdminDomainRef> containerDomainsToProcess = new HashSet<AdminDomainRef>();
            for (Iterator<PolicyAcl> iter = policyAcls.iterator(); iter.hasNext(); ) {
                PolicyAcl acl = iter.next();
                containerDomainsToProcess.add(AdminDomainRef.newAdminDomainRef((ObjectIdentifier) acl.getSelector().getOwnerRef().getKey()));
            }
            // Ancestors of those keys are again keys, so the union below equals the key set.
            // Example: an ACL in D3, under D2, under D1, gives contributingDomains {D1, D2, D3}.
            Map<AdminDomainRef, Set<AdminDomainRef>> ancestorDomainsByProcessedDomain = getAncestorDomains(affectedPolicyAclsByDomain.keySet());
            for (Iterator<Set<AdminDomainRef>> iter = ancestorDomainsByProcessedDomain.values().iterator(); iter.hasNext(); ) {
                Set<AdminDomainRef> ancestorDomains = iter.next();
                contributingDomains.addAll(ancestorDomains);
            }
            if (POLICY_LOGGER.isDebugEnabled()) {
                logDebugLines(POLICY_LOGGER, "=> updatePolicyAclEntrySets: contributingDomains=" + contributingDomains);
                logDebugLines(POLICY_LOGGER, "=> updatePolicyAclEntrySets constructor- Done!");
            }
        }

        /**
         * Iterates through all affected ACL's ancestor domains, including themselves, and makes a list of those ACLs for each of these domains.
         * @param policyAcls set of ACLs whose entry sets are recomputed.
         * @return the affected ACLs by ancestor domain
         */
        protected Map<AdminDomainRef, Set<PolicyAcl>> buildAffectedPolicyAclsByDomain(Set<PolicyAcl> policyAcls) throws WTException {
            // make a set of the domains of all of the affected policy acls
            Set<AdminDomainRef> domainsToProcess = new HashSet<AdminDomainRef>();
            for (Iterator<PolicyAcl> iter = policyAcls.iterator(); iter.hasNext();) {
                PolicyAcl acl = iter.next();
                domainsToProcess.add(AdminDomainRef.newAdminDomainRef((ObjectIdentifier) acl.getSelector().getOwnerRef().getKey()));
            }

            // One upward walk serves all ACL domains together. Each result set includes the domain
            // itself as well as its ancestors.
            Map<AdminDomainRef, Set<AdminDomainRef>> ancestorDomainsByProcessedDomain = getAncestorDomains(domainsToProcess);

            // for each of these domains, add to a set of affected ACLs any affected PolicyAcl whose domain is in
            // the set of potential domains
            Map<AdminDomainRef, Set<PolicyAcl>> applicablePolicyAclsByDomain = new HashMap<AdminDomainRef, Set<PolicyAcl>>();
            // Example: ACL A in D3 (parent D2, whose parent is D1) is added under D3, D2 and D1. A
            // rule found in any of those domains then reaches A through one map lookup.
            for (Iterator<PolicyAcl> iter = policyAcls.iterator(); iter.hasNext(); ) {
                PolicyAcl acl = iter.next();
                AccessSelector selector = acl.getSelector();
                // getAncestorDomainOids puts an entry for every requested domain, so this lookup
                // finds a set for each ACL's domain.
                for (Iterator<AdminDomainRef> domainIter = ancestorDomainsByProcessedDomain.get(AdminDomainRef.newAdminDomainRef((ObjectIdentifier) selector.getOwnerRef().getKey())).iterator(); domainIter.hasNext(); ) {
                    AdminDomainRef domain = domainIter.next();
                    Set<PolicyAcl> acls = applicablePolicyAclsByDomain.get(domain);
                    if (acls == null) {
                        acls = new HashSet<PolicyAcl>();
                        applicablePolicyAclsByDomain.put(domain, acls);
                    }
                    acls.add(acl);
                }
            }
            return applicablePolicyAclsByDomain;
        }

        public QuerySpec getQuerySpec() throws WTException {
            QuerySpec querySpec = new QuerySpec(AccessPolicyRule.class);
            querySpec.setQueryLimit(-1);
            // Get all policy rules that could possibly affect any of the affected ACLs
            SearchCondition sc = new SearchCondition(AccessPolicyRule.class, "selector.ownerRef.key.id", contributingDomains.toIdArray());
            querySpec.appendWhere(sc, FROM_INDEX);

            return querySpec;
        }

        /**
         * Result processing method.
         *
         * @throws WTException invalid result from query,  or error processing result
         */
        public void addElement(Object element) throws WTException {
            Object[] result = (Object[]) element;
            AccessPolicyRule rule = (AccessPolicyRule) result[0];
            AccessSelector ruleSelector = rule.getSelector();
            // A rule is tested only against the ACLs grouped under its own domain, that is, ACLs
            // in that domain or below it.
            AdminDomainRef ruleDomain = AdminDomainRef.newAdminDomainRef((ObjectIdentifier) ruleSelector.getOwnerRef().getKey());
            Set<PolicyAcl> policyAclsToExamine = affectedPolicyAclsByDomain.get(ruleDomain);
            if (policyAclsToExamine != null) {
                // Add any rule that is more general than the selector of any of
                // the known affected acls.
                for ( final PolicyAcl pa : policyAclsToExamine ) {
                    // The first covered ACL is enough to keep the rule. The break below keeps the
                    // same rule from being re-added and the batch size from being rechecked.
                    if (ruleSelector.isMoreGeneral( pa.getSelector() ) ) {
                        if (POLICY_LOGGER.isDebugEnabled()) {
                            POLICY_LOGGER.debug("PolicyRuleResultProcessor: adding AccessPolicyRule: " + rule);
                        }
                        // Keyed by reference, so the entry processor can find the rule from an
                        // entry's ACL reference. A rule seen twice replaces itself and does not
                        // grow the batch.
                        ObjectReference ref = ObjectReference.newObjectReference(rule);
                        policyRules.put(ref, rule);
                        // flush out rule batches if they have exceeded some number
                        if (policyRules.size() >= POLICY_ACL_RULE_BATCH_SIZE) {
                            if (POLICY_LOGGER.isDebugEnabled()) {
                                POLICY_LOGGER.debug("PolicyRuleResultProcessor: processing rules: " + policyRules);
                            }
                            processPolicyRules();
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Runs the entry query for the current batch, then empties it. With no rules collected it
         * does only logging, so the final call from updatePolicyAclEntrySets needs no size check.
         */
        public void processPolicyRules() throws WTException {
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("=> IN: PolicyRuleResultProcessor.processRules- policyAcls: " + policyAcls);
            }

            if (!policyRules.isEmpty()) {
                // A new entry processor per batch, which refreshes the affected ACLs' domains
                // again each time.
                WTAclEntryResultProcessor processor = new WTAclEntryResultProcessor(affectedPolicyAclsByDomain, policyRules);
                QuerySpec querySpec = processor.getQuerySpec();
                querySpec.setQueryLimit(-1);
                PersistenceServerHelper.manager.query(querySpec, processor);

                // Cleared only after the query, because the entry processor reads this same map
                // while it merges.
                policyRules.clear();
            }

            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("=> OUT: PolicyRuleResultProcessor");
            }
        }


        /**
         * Always zero; the collected rules are kept in policyRules and are not counted here.
         */
        public int size() {
            return 0;
        }

        /**
         * Returns the live map, which is empty right after each flush.
         */
        public Map<ObjectReference, AccessPolicyRule> getPolicyRules() {
            return policyRules;
        }
    }

    /**
     * Loads the policy ACLs owned by one batch of domains. It keeps only those whose selector is
     * covered by a changed selector that applies to the ACL's domain. Run buildQuerySpec through a
     * query with this processor, then read getAffectedPolicyAcls.
     */
    public class GetPolicyAclsProcessor implements ResultProcessor {

        /**
         * Batch of domains whose ACLs are loaded.
         */
        Set<AdminDomainRef> domainsToProcess = null;
        /**
         * For each domain, the changed selectors owned by that domain or by one of its ancestors,
         * as built by buildDomainToApplicableSelectorsMap.
         */
        Map<AdminDomainRef, List<AccessSelector>> applicableOriginalSelectorsByDomain = null;
        /**
         * Result set, filled by addElement as rows arrive.
         */
        Set<PolicyAcl> affectedPolicyAcls = new HashSet<PolicyAcl>();

        public GetPolicyAclsProcessor(Set<AdminDomainRef> domainsToProcess, Map<AdminDomainRef, List<AccessSelector>> applicableOriginalSelectorsByDomain) throws WTException {
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("=> GetPolicyAclProcessor constructor- domainsToProcess: " + domainsToProcess + ", appplicableOriginalSelectorsByDomain: " + applicableOriginalSelectorsByDomain);
            }
            this.domainsToProcess = domainsToProcess;
            this.applicableOriginalSelectorsByDomain = applicableOriginalSelectorsByDomain;
        }

        /**
         * Returns the live set, which is complete only after the query has run.
         */
        public Set<PolicyAcl> getAffectedPolicyAcls() {
            return affectedPolicyAcls;
        }

        public QuerySpec buildQuerySpec() throws WTException {
            QuerySpec querySpec = new QuerySpec(PolicyAcl.class);
            querySpec.setQueryLimit(-1);
            // Gather all of the policy acls that are relevant to compute as part of the
            // recompute.  Later the code will filter these ACLs to decide which ones
            // to actually update.
            WTSet domainsToSearchInSet = new WTHashSet(domainsToProcess);
            // Limited to ACLs owned by the batch domains. The batching in updatePolicyAcls keeps
            // this id list no longer than the domain batch size when that size is positive.
            SearchCondition searchCondition = new SearchCondition(PolicyAcl.class, "selector.ownerRef.key.id", domainsToSearchInSet.toIdArray());
            querySpec.appendWhere(searchCondition, FROM_INDEX);
            return querySpec;
        }

        /**
         * Result processing method.
         *
         * @throws WTException invalid result from query,  or error processing result
         */
        public void addElement(Object element) throws WTException {
            PolicyAcl policyAcl = (PolicyAcl) ((Object[]) (Object[]) element)[0];
            AccessSelector policyAclSelector = policyAcl.getSelector();
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("=> GetPolicyAclsProcessor.addElement- policyAcl: " + policyAcl);
            }

            AdminDomainRef policyAclDomainRef = AdminDomainRef.newAdminDomainRef((ObjectIdentifier) policyAclSelector.getOwnerRef().getKey());

            // Null when no changed selector applies to this domain; the ACL is then skipped. In
            // updatePolicyAcls every batch domain comes from the same descendant sets, so each one
            // has a list.
            List<AccessSelector> originalSelectors = applicableOriginalSelectorsByDomain.get(policyAclDomainRef);
            if (originalSelectors != null) {
                for (Iterator<AccessSelector> iter = originalSelectors.iterator(); iter.hasNext(); ) {
                    AccessSelector originalSelector = iter.next();
                    // One covering selector is enough to mark the ACL for rebuild. The break stops
                    // further checks, and the set keeps each ACL once.
                    if (originalSelector.isMoreGeneral(policyAclSelector)) {
                        if (POLICY_LOGGER.isDebugEnabled()) {
                            POLICY_LOGGER.debug("=> GetPolicyAclsProcessor.addElement- adding to collection: " + policyAcl);
                        }
                        affectedPolicyAcls.add(policyAcl);
                        break;
                    }
                }
            }
        }


        /**
         * Always zero; kept ACLs are gathered in affectedPolicyAcls instead.
         */
        public int size() {
            return 0;
        }

    }

    /**
     * Iterates through the specified selectors and makes a list of all the domains for each of the selectors, and their descendants.
     * @param originalSelectors selectors for which all domains are to be found
     * @param descendantsByProcessedDomain map of descendants for each domain
     * @return a map of selectors by descendant domain
     */
    protected Map<AdminDomainRef, List<AccessSelector>> buildDomainToApplicableSelectorsMap(final Set<AccessSelector> originalSelectors, final Map<AdminDomainRef, Set<AdminDomainRef>> descendantsByProcessedDomain) throws WTException {
        // Debug output goes through logDebugLines, so selectors printed across several lines
        // become separate records.
        if (POLICY_LOGGER.isDebugEnabled()) {
            logDebugLines(POLICY_LOGGER, "=> buildDomainToApplicableSelectorsMap - selectors: " + originalSelectors);
        }
        // make a set of the domains of the affected selectors
        Set<AdminDomainRef> rootDomainsToProcess = new HashSet<AdminDomainRef>();
        for (Iterator<AccessSelector> selectorIter = originalSelectors.iterator(); selectorIter.hasNext(); ) {
            AccessSelector originalSelector = selectorIter.next();
            rootDomainsToProcess.add(AdminDomainRef.newAdminDomainRef((ObjectIdentifier) originalSelector.getOwnerRef().getKey()));
        }

        // for all descendant domains of the affected selectors, make a list of their applicable selectors
        Map<AdminDomainRef, List<AccessSelector>> applicableSelectorsByDomain = new HashMap<AdminDomainRef, List<AccessSelector>>();
        // Each selector is appended to the list of every domain in its domain's descendant set,
        // which includes the domain itself. Example: selector S in D1 with descendants {D1, D2,
        // D3} gives D1:[S], D2:[S], D3:[S]. Because the selectors come from a set, a list holds
        // each selector once.
        for (Iterator<AccessSelector> iter = originalSelectors.iterator(); iter.hasNext(); ) {
            AccessSelector selector = iter.next();
            // The descendant map must contain every selector's domain. updatePolicyAcls builds it
            // from exactly these domains.
            for (Iterator<AdminDomainRef> domainIter = descendantsByProcessedDomain.get(AdminDomainRef.newAdminDomainRef((ObjectIdentifier) selector.getOwnerRef().getKey())).iterator(); domainIter.hasNext(); ) {
                AdminDomainRef domain = domainIter.next();
                List<AccessSelector> selectors = applicableSelectorsByDomain.get(domain);
                if (selectors == null) {
                    selectors = new ArrayList<AccessSelector>();
                    applicableSelectorsByDomain.put(domain, selectors);
                }
                if (POLICY_LOGGER.isDebugEnabled()) {
                    logDebugLines(POLICY_LOGGER, "=> buildDomainToApplicableSelectorsMap - adding " + selector + " to selectors for domain " + domain);
                }
                selectors.add(selector);
            }
        }
        if (POLICY_LOGGER.isDebugEnabled()) {
            logDebugLines(POLICY_LOGGER, "=> buildDomainToApplicableSelectorsMap - OUT: " + applicableSelectorsByDomain);
        }
        return applicableSelectorsByDomain;
    }

    /**
     * Creates an updater that keeps the given ACL cache in step with the recomputed policy ACLs.
     */
    UpdatePolicyAcls(final AclCache aclCache) {
        // The cache belongs to the caller; this class only puts and removes entries.
        this.aclCache = aclCache;
    }

    /**
     * Update all affected PolicyACLs for the specified selectors.
     * @param rules the set of selectors.
     */
    protected void updatePolicyAcls(final Set<AccessSelector> rules) throws WTException {
        // Wall-clock start for the performance line. The measured time covers the whole
        // transaction, including commit or rollback.
        final long startTime = System.currentTimeMillis();

        // clean up child->parent-mapping
        childOidToParentOid.clear();
        
        // Define a set of unique domains of the selectors
        Set<AdminDomainRef> affectedDomains = new HashSet<>();
        // Several selectors in one domain give one entry, so each domain's subtree is walked only
        // once.
        for (final AccessSelector selector : rules) {
            affectedDomains.add(AdminDomainRef.newAdminDomainRef((ObjectIdentifier) selector.getOwnerRef().getKey()));
        }

        // Everything below runs in one transaction. commit sets t to null, so the finally block
        // rolls back only when an exception escapes.
        Transaction t = new Transaction();
        try {
            t.start();

            // One downward walk for all affected domains. Each result set includes its root
            // domain, so contributingDomains is never smaller than affectedDomains; empty rules
            // give empty sets and nothing is done.
            final Map<AdminDomainRef, Set<AdminDomainRef>> descendantDomains = getDescendantDomains(affectedDomains);
            //Get a list of all sub-domains of affected domains
            Set<AdminDomainRef> contributingDomains = new HashSet<>();
            for (final AdminDomainRef domain : affectedDomains) {
                contributingDomains.addAll(descendantDomains.get(domain));
            }

            final Map<AdminDomainRef, List<AccessSelector>> applicableOriginalSelectorsByDomain;
            // The test is strictly greater: with the default 10000, exactly 10000 domains are
            // still recomputed and 10001 are not. Over the limit, each selector's matching ACLs
            // are deleted in bulk, with cache eviction at commit, instead of being rebuilt.
            if (contributingDomains.size() > POLICY_ACL_DOMAIN_THRESHOLD) {
                POLICY_LOGGER.debug("... domain threshold exceeded. Deleting policy ACLs");
                for (final AccessSelector selector : rules) {
                    deletePolicyAcls(selector);
                }
            }
            else {
                // Build map of applicable selectors per domain
                applicableOriginalSelectorsByDomain = buildDomainToApplicableSelectorsMap(rules, descendantDomains);
                final Set<AdminDomainRef> processedDomains = new HashSet<AdminDomainRef>();
                for (Iterator<AdminDomainRef> iter = contributingDomains.iterator(); iter.hasNext(); ) {
                    processedDomains.add(iter.next());
                    // Flushes when the batch is full or the last domain was just added, so a final
                    // partial batch is never left behind. Example: 9000 domains with batch size
                    // 4000 give batches of 4000, 4000 and 1000. The set is a HashSet, so batch
                    // membership follows no particular order.
                    if (!iter.hasNext() || processedDomains.size() >= POLICY_ACL_DOMAIN_BATCH_SIZE) {
                        processPolicyAclDomains(applicableOriginalSelectorsByDomain, processedDomains);
                        // Cleared after each call; the processor built from the batch has finished
                        // by then, so the set can be reused for the next batch.
                        processedDomains.clear();
                    }
                }
            }

            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }
        // The time line is built only when the performance logger is at debug level.
        if (PERFORMANCE_LOGGER.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            long duration_milis = endTime - startTime;
            final StringBuilder b = new StringBuilder();
            b.append("updatePolicyAcls: " + "Time spent for " + rules.size() + " selectors =");
            b.append(String.valueOf(duration_milis));
            b.append(" ms");
            PERFORMANCE_LOGGER.debug(b.toString());
        }
    }

    /**
     * Finds the affected ACLs of one domain batch and rebuilds them. An empty result skips the
     * rebuild and its nested transaction.
     */
    protected void processPolicyAclDomains(Map<AdminDomainRef, List<AccessSelector>> applicableOriginalSelectorsByDomain, Set<AdminDomainRef> processedDomains) throws WTException {
        Set<PolicyAcl> affectedPolicyAcls = getAffectedPolicyAcls(processedDomains, applicableOriginalSelectorsByDomain);
        if (!affectedPolicyAcls.isEmpty()) {
            updatePolicyAclEntrySets(affectedPolicyAcls);
        } else {
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("No PolicyAcls to update for domains: " + processedDomains);
            }
        }
    }

    /**
     * Runs GetPolicyAclsProcessor over the batch. The query hands each row to addElement, so only
     * ACLs that pass the selector test are kept.
     */
    protected Set<PolicyAcl> getAffectedPolicyAcls(Set<AdminDomainRef> processedDomains,  Map<AdminDomainRef, List<AccessSelector>> applicableOriginalSelectorsByDomain ) throws WTException {
        // Now load any required ACLs.
        Transaction t = null;
        Set<PolicyAcl> affectedPolicyAcls = null;
        GetPolicyAclsProcessor processor = new GetPolicyAclsProcessor( processedDomains, applicableOriginalSelectorsByDomain );
        QuerySpec querySpec = processor.buildQuerySpec();
        PersistenceServerHelper.manager.query(querySpec, processor);
        affectedPolicyAcls = processor.getAffectedPolicyAcls();
        return affectedPolicyAcls;
    }

    // returns a map of ancestor domains for each domain in the collection supplied
    protected Map<AdminDomainRef, Set<AdminDomainRef>> getAncestorDomains(Set<AdminDomainRef> rootDomainRefs) throws WTException {
        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("getAncestorDomains- IN: " + rootDomainRefs);
        }
        // Works on object identifiers so the walk issues id-only queries, and turns the ids back
        // into refs at the end. Each result set includes the domain itself.
        final Set<ObjectIdentifier> oids = getOidsFromDomainRefs(rootDomainRefs);
        final Map<ObjectIdentifier, Set<ObjectIdentifier>> ancestorDomainOids = getAncestorDomainOids(oids);
        final Map<AdminDomainRef, Set<AdminDomainRef>> ancestorDomains = getDomainsFromOids(ancestorDomainOids);

        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("getAncestorDomains- OUT: " + ancestorDomains);
        }
        return ancestorDomains;
    }

    // returns a map of descendant domains for each domain in the collection supplied
    protected Map<AdminDomainRef, Set<AdminDomainRef>> getDescendantDomains(final Set<AdminDomainRef> rootDomainRefs) throws WTException {
        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("getDescendantDomains- IN: " + rootDomainRefs);
        }
        // Same identifier round trip as getAncestorDomains, but walking down the tree; each result
        // set includes its root domain.
        final Set<ObjectIdentifier> oids = getOidsFromDomainRefs(rootDomainRefs);
        final Map<ObjectIdentifier, Set<ObjectIdentifier>> descendantDomainOids = getDescendantDomainOids(oids);
        final Map<AdminDomainRef, Set<AdminDomainRef>> descendantDomains = getDomainsFromOids(descendantDomainOids);

        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("getDescendantDomains- OUT: " + descendantDomains);
        }
        return descendantDomains;
    }

    /**
     * Converts each key and each member of its value set from identifier to AdminDomainRef,
     * keeping the shape of the map.
     */
    private Map<AdminDomainRef, Set<AdminDomainRef>> getDomainsFromOids(final Map<ObjectIdentifier, Set<ObjectIdentifier>> oids) throws WTException {
        final Map<AdminDomainRef, Set<AdminDomainRef>> ancestorDomains = new HashMap<AdminDomainRef, Set<AdminDomainRef>>(oids.size());
        for (final ObjectIdentifier domain : oids.keySet()) {
            ancestorDomains.put(AdminDomainRef.newAdminDomainRef(domain), getDomainRefsFromOids(oids.get(domain)));
        }
        return ancestorDomains;
    }

    /**
     * Reads each ref's key as an ObjectIdentifier; repeated keys collapse in the set.
     */
    private Set<ObjectIdentifier> getOidsFromDomainRefs(final Set<AdminDomainRef> rootDomainRefs) {
        Set<ObjectIdentifier> oids = new HashSet<ObjectIdentifier>(rootDomainRefs.size());
        for (final AdminDomainRef domainRef : rootDomainRefs) {
            oids.add((ObjectIdentifier) domainRef.getKey());
        }
        return oids;
    }

    private Set<AdminDomainRef> getDomainRefsFromOids(final Set<ObjectIdentifier> descendantDomainOids) throws WTException {
        final Set<AdminDomainRef> descendantDomains = new HashSet<AdminDomainRef>(descendantDomainOids.size());
        for (final ObjectIdentifier oid : descendantDomainOids) {
            descendantDomains.add(AdminDomainRef.newAdminDomainRef(oid));
        }
        return descendantDomains;
    }

    /**
     * Walks down the domain tree one level per query: each pass asks for the children of the
     * domains found in the previous pass, until a pass finds none. It then flattens the
     * parent-to-children map into, for each root, the root plus all domains below it. A root
     * without children maps to a set holding only itself.
     */
    private Map<ObjectIdentifier, Set<ObjectIdentifier>> getDescendantDomainOids(final Set<ObjectIdentifier> rootDomains) throws WTException {
        final Map<ObjectIdentifier, Set<ObjectIdentifier>> result = new HashMap<ObjectIdentifier, Set<ObjectIdentifier>>();
        // First grab how things contain each other.
        final Map<ObjectIdentifier, List<ObjectIdentifier>> domainToDescendantDomains = new HashMap<ObjectIdentifier, List<ObjectIdentifier>>();
        Set<ObjectIdentifier> toProcess = new HashSet<ObjectIdentifier>(rootDomains);
        do {
            final Set<ObjectIdentifier> childDomains = new HashSet<ObjectIdentifier>();
            // load just those domains that we haven't already queried.
            for ( Iterator<ObjectIdentifier> i = toProcess.iterator(); i.hasNext(); ) {
                if ( domainToDescendantDomains.containsKey( i.next() ) )
                    i.remove();
            }
            if ( ! toProcess.isEmpty() ) {
                // Only parents that have at least one child appear in the returned map. Leaf
                // domains simply end the walk along that branch.
                Map<ObjectIdentifier, List<ObjectIdentifier>> loadedDescendantDomains = queryForChildDomains(toProcess);

                // Examine each domain that we asked for and save any results from the query.
                for (final ObjectIdentifier domain : loadedDescendantDomains.keySet()) {
                    final List<ObjectIdentifier> immediateChildren = loadedDescendantDomains.get(domain);
                    // skip domains we have already handled
                    if (!domainToDescendantDomains.keySet().contains(domain)) {
                        domainToDescendantDomains.put(domain, immediateChildren);
                        // Now add each parent->child to the child->parent mapping
                        // for later usage.
                        for (final ObjectIdentifier child : immediateChildren) {
                            // Null and self-referencing children are kept out of the
                            // child-to-parent map.
                            if ((child != null) && (!child.equals(domain))) {
                                childOidToParentOid.put(child, domain);
                            }
                        }
                        // The children become the domains queried in the next pass.
                        childDomains.addAll(immediateChildren);
                    }
                }

            }
            toProcess = childDomains;

            // Keep going until there are no more domains with children.
        } while (!toProcess.isEmpty());
        for (final ObjectIdentifier rootDomain : rootDomains) {
            final HashSet<ObjectIdentifier> descendantDomains = new HashSet<ObjectIdentifier>();
            addAllDescendants(rootDomain, descendantDomains, domainToDescendantDomains);
            result.put(rootDomain, descendantDomains);
        }
        return result;
    }

    /**
     * Depth-first recursion that adds the domain and everything under it; its depth equals the
     * depth of the tree. A domain reached by several paths is added once, because the target is a
     * set.
     */
    private void addAllDescendants(final ObjectIdentifier rootDomain, final Set<ObjectIdentifier> descendantDomains, final Map<ObjectIdentifier, List<ObjectIdentifier>> domainToDescendantDomains) {
        descendantDomains.add(rootDomain);
        final List<ObjectIdentifier> children = domainToDescendantDomains.get(rootDomain);
        if ((children != null) && (!children.isEmpty())) {
            for (final ObjectIdentifier descendantDomain : children) {
                addAllDescendants(descendantDomain, descendantDomains, domainToDescendantDomains);
            }
        }
    }

    /**
     * Walks up the domain tree one level per query, recording each domain's parent, until a pass
     * yields no new parent. A domain whose parent is null or itself gets no map entry, which ends
     * its chain. Then, for each root, it follows the parent links to collect the root and all its
     * ancestors.
     */
    private Map<ObjectIdentifier, Set<ObjectIdentifier>> getAncestorDomainOids(final Set<ObjectIdentifier> rootDomains) throws WTException {
        final Map<ObjectIdentifier, Set<ObjectIdentifier>> result = new HashMap<ObjectIdentifier, Set<ObjectIdentifier>>();
        // First grab how things contain each other.
        final Map<ObjectIdentifier, ObjectIdentifier> domainToAncestorDomains = new HashMap<ObjectIdentifier, ObjectIdentifier>();
        Set<ObjectIdentifier> toProcess = new HashSet<ObjectIdentifier>(rootDomains);
        do {
            final Set<ObjectIdentifier> parentDomains = new HashSet<ObjectIdentifier>();
            // Go through the list of domains asked for this iteration of the loop
            // and exclude any domains we already know the answer to from previous
            // iterations.  For the rest, calculate the list of domains whose parents
            // still need to be determined.
            for ( Iterator<ObjectIdentifier> i = toProcess.iterator(); i.hasNext(); ) {
                final ObjectIdentifier processOid = i.next();
                if ( domainToAncestorDomains.containsKey( processOid ) ) {
                    i.remove();
                    final ObjectIdentifier parent = (ObjectIdentifier) domainToAncestorDomains.get( processOid );
                    // A domain already known passes its stored parent on, so the walk keeps
                    // climbing from there without querying that domain again.
                    if(parent != null && !parent.equals( processOid ))
                        parentDomains.add( parent );
                }
            }
            // Are there any domains that still need to have their parent found?
            if ( ! toProcess.isEmpty() ) {
                // Queries only the domains whose parent is still unknown.
                Map<ObjectIdentifier, ObjectIdentifier> loadedAncestorDomains = queryForParentDomains(toProcess);

                // Examine each domain that we asked for this iteration and save any results from the query.
                for (final ObjectIdentifier domain : loadedAncestorDomains.keySet()) {
                    final ObjectIdentifier immediateParent = loadedAncestorDomains.get(domain);
                    // A self-parent or missing parent is not stored. That is what ends both this
                    // loop and the chain walk below.
                    if( immediateParent != null && !immediateParent.equals( domain ) ) {
                        domainToAncestorDomains.put(domain, immediateParent);
                        parentDomains.add(immediateParent);
                    }
                }

            }
            toProcess = parentDomains;

            // Keep going until there are no more domains with parents.
        } while (!toProcess.isEmpty());
        for (final ObjectIdentifier rootDomain : rootDomains) {
            final Set<ObjectIdentifier> ancestorDomains = new HashSet<ObjectIdentifier>();
            result.put(rootDomain, ancestorDomains);
            // Example: D3 under D2 under D1, with D1 its own parent, gives {D3, D2, D1} for root
            // D3; D1 stops the walk because it has no map entry.
            ObjectIdentifier p = rootDomain;
            while (p != null) {
                ancestorDomains.add(p);
                p = domainToAncestorDomains.get(p);
            }
        }
        return result;
    }

    /**
     * Reads only the id and class name columns of domains whose parent id is among the given ids,
     * so no domain object is loaded. Returns, for each parent that has children, the list of those
     * children.
     */
    private Map<ObjectIdentifier, List<ObjectIdentifier>> queryForChildDomains(final Set<ObjectIdentifier> domainsToQuery) throws WTException {
        final Map<ObjectIdentifier, List<ObjectIdentifier>> queryResult = new HashMap<ObjectIdentifier, List<ObjectIdentifier>>();
        final QuerySpec queryChild = new QuerySpec();
        final int index = queryChild.appendClassList(AdministrativeDomain.class, false);
        final int[] classIndex = {index};
        
        queryChild.setAdvancedQueryEnabled(true);
        // Fetching required columns: domain id and class, parent domain id and class
        queryChild.appendSelect(new ClassAttribute(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.id"), classIndex, false);
        queryChild.appendSelect(new ClassAttribute(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.classname"), classIndex, false);
        queryChild.appendSelect(new ClassAttribute(AdministrativeDomain.class, "domainRef.key.id"), classIndex, false);
        queryChild.appendSelect(new ClassAttribute(AdministrativeDomain.class, "domainRef.key.classname"), classIndex, false);
        
        // Only interested in the children of these domains
        queryChild.appendWhere(new SearchCondition(AdministrativeDomain.class, "domainRef.key.id", new WTArrayList(domainsToQuery).toIdArray()), FROM_INDEX);
        
        final QueryResult childDomains = PersistenceServerHelper.manager.query(queryChild);
        while (childDomains.hasMoreElements()) {
            final Object[] childDomain = (Object[]) childDomains.nextElement();
            // Columns come back in select order: 0 is the child id, 1 the child class name, 2 the
            // parent id, 3 the parent class name.
            final long childId = Long.parseLong(childDomain[0].toString());
            final long parentId = Long.parseLong(childDomain[2].toString());
            
            Class<?> childClass, parentClass;
            try {
                // Class names are resolved with Class.forName. An unknown name fails the whole
                // walk with a WTException.
                childClass = Class.forName((String)childDomain[1]);
                parentClass = Class.forName((String)childDomain[3]);
            } catch (ClassNotFoundException cnfe) {
                throw new WTException(cnfe);
            }
            // Build identifiers without loading the domains
            final ObjectIdentifier child = ObjectIdentifier.newObjectIdentifier(childClass, childId); 
            final ObjectIdentifier parent = ObjectIdentifier.newObjectIdentifier(parentClass, parentId);
            
            // A domain whose parent id equals its own id is not listed as its own child. Only ids
            // are compared here.
            if (childId == parentId) {
                // skipping set id(child) == id(parent)
                continue;
            }
            
            List<ObjectIdentifier> parentChildren = queryResult.get(parent);
            if (parentChildren == null) {
                parentChildren = new ArrayList<ObjectIdentifier>();                
                queryResult.put(parent, parentChildren);
            }
            
            parentChildren.add(child);
        }
        return queryResult;
    }

    /**
     * Same id-only columns as queryForChildDomains, but filtered on the domains' own ids, which
     * gives each requested domain's parent. Self-references are returned unchanged;
     * getAncestorDomainOids filters them out.
     */
    private Map<ObjectIdentifier, ObjectIdentifier> queryForParentDomains(final Set<ObjectIdentifier> domainsToQuery) throws WTException {
        final Map<ObjectIdentifier, ObjectIdentifier> queryResult = new HashMap<ObjectIdentifier, ObjectIdentifier>();
        final QuerySpec queryParent = new QuerySpec();
        final int index = queryParent.appendClassList(AdministrativeDomain.class, false);
        final int[] classIndex = {index};
        
        queryParent.setAdvancedQueryEnabled(true);
        // Fetching required columns: domain id and class, parent domain id and class
        queryParent.appendSelect(new ClassAttribute(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.id"), classIndex, false);
        queryParent.appendSelect(new ClassAttribute(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.classname"), classIndex, false);
        queryParent.appendSelect(new ClassAttribute(AdministrativeDomain.class, "domainRef.key.id"), classIndex, false);
        queryParent.appendSelect(new ClassAttribute(AdministrativeDomain.class, "domainRef.key.classname"), classIndex, false);
        
        // Only interested in these domains
        queryParent.appendWhere(new SearchCondition(AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.id", new WTArrayList(domainsToQuery).toIdArray()), FROM_INDEX);
        
        final QueryResult parentDomains = PersistenceServerHelper.manager.query(queryParent);
        while (parentDomains.hasMoreElements()) {
            final Object[] parentDomain = (Object[]) parentDomains.nextElement();
            final long childId = Long.parseLong(parentDomain[0].toString());
            final long parentId = Long.parseLong(parentDomain[2].toString());
            
            Class<?> childClass, parentClass;
            try {
                childClass = Class.forName((String)parentDomain[1]);
                parentClass = Class.forName((String)parentDomain[3]);
            } catch (ClassNotFoundException cnfe) {
                throw new WTException(cnfe);
            }
            // Build identifiers without loading the domains
            final ObjectIdentifier child = ObjectIdentifier.newObjectIdentifier(childClass, childId); 
            final ObjectIdentifier parent = ObjectIdentifier.newObjectIdentifier(parentClass, parentId);
                        
            // A requested domain with no row gets no entry, which ends its chain in the caller.
            queryResult.put(child, parent);
        }
        return queryResult;
    }

    private void updatePolicyAclEntrySets(final Set<PolicyAcl> affectedPolicyAcls) throws WTException {
        if (POLICY_LOGGER.isDebugEnabled()) {
            logDebugLines(POLICY_LOGGER, "=> updatePolicyAclEntrySets - IN: " + affectedPolicyAcls);
        }
        // Own transaction per batch, with the same pattern as updatePolicyAcls: commit, then set t
        // to null, so the finally block rolls back only on an exception.
        Transaction t = null;
        try {
            t = new Transaction();
            t.start();

            // now that we have all of the policy acls affected by these selectors, 
            // it's time to update them.  First step is refresh then
            // so that we can run the update later.
            RefreshSpec refreshSpec = new RefreshSpec();
            try {
                // Requests locks on the ACL rows as they are reloaded. The delete and stale
                // actions decide how rows that are gone or changed are handled. Any property veto
                // surfaces as WTException.
                refreshSpec.setLock(true);
                refreshSpec.setDeleteAction(1);
                refreshSpec.setStaleAction(8);
            }
            catch (WTPropertyVetoException wtpve) {
                throw new WTException(wtpve);
            }

            // The WTSet is what gets refreshed and later saved. The plain set drives iteration and
            // cache updates.
            final WTSet affectedPolicyAclsWTSet = new WTHashSet(affectedPolicyAcls);
            CollectionsHelper.manager.refresh(affectedPolicyAclsWTSet, refreshSpec);
            for (final Iterator<PolicyAcl> iter = affectedPolicyAcls.iterator(); iter.hasNext(); ) {
                PolicyAcl acl = iter.next();
                // An ACL missing from the refreshed WTSet is treated as deleted. It is dropped
                // from this update and evicted from the cache right away, not at commit.
                if (!affectedPolicyAclsWTSet.contains(acl)) {
                    if (POLICY_LOGGER.isDebugEnabled()) {
                        POLICY_LOGGER.debug("Removing a PolicyAcl from the update because it could not be found following refresh, and so must be deleted: " + acl);
                    }
                    iter.remove();
                    // explicitly evict the deleted acl from the cache
                    aclCache.remove( acl.getSelector() );
                }
            }

            // The reset must come before the rule query: the entry processor only merges, so stale
            // entries would otherwise survive the rebuild.
            for (final PolicyAcl acl : affectedPolicyAcls) {
                // Reset the policy ACL's entry set.  This set will be populated during
                // processing of the policy rules.
                acl.setEntrySet(new AclEntrySet());
            }

            // make a set of the domains of all of the affected policy acls
            final Set<AdminDomainRef> domainsToProcess = new HashSet<AdminDomainRef>();
            for (final PolicyAcl acl : affectedPolicyAcls) {
                domainsToProcess.add(AdminDomainRef.newAdminDomainRef((ObjectIdentifier) acl.getSelector().getOwnerRef().getKey()));
            }

            // Building the processor already walks the ancestor domains of every affected ACL to
            // decide which rules to fetch.
            PolicyRuleResultProcessor processor = new PolicyRuleResultProcessor(affectedPolicyAcls);

            // Collect the applicable policy rules and merge their entries.
            QuerySpec querySpec = processor.getQuerySpec();
            PersistenceServerHelper.manager.query(querySpec, processor);
            // Flushes the last partial rule batch. Without this call, rules collected after the
            // last in-query flush would add no entries.
            processor.processPolicyRules();

            // Do the update.
            PersistenceServerHelper.manager.update(affectedPolicyAclsWTSet);

            // Update the objects in the cache
            for (final PolicyAcl acl : affectedPolicyAcls) {
                // The cache is updated before commit; the listener below undoes this if the
                // transaction rolls back.
                aclCache.put(acl.getSelector(), acl);
            }

            // add a transaction listener so that if this transaction rolls back
            // we don't keep acls in the cache for rows that were not
            // fully updated.
            Transaction.addTransactionListener(
                    new TransactionListener() {
                        // Nothing to do on commit, since the cache already holds the rebuilt ACLs.
                        public void notifyCommit() {
                        }

                        public void notifyRollback() {
                            // Iterates the WTSet's persistables, that is, the ACLs that survived
                            // the refresh, and evicts each one by selector.
                            for (final PolicyAcl rolledBackPolicyAcl : (Collection<PolicyAcl>) affectedPolicyAclsWTSet.persistableCollection()) {
                                aclCache.remove(rolledBackPolicyAcl.getSelector());
                                if (POLICY_LOGGER.isDebugEnabled()) {
                                    POLICY_LOGGER.debug("removed acl from cache on rollback for selector: " + rolledBackPolicyAcl.getSelector());
                                }
                            }
                        }
                    });

            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }
        if (POLICY_LOGGER.isDebugEnabled()) {
            logDebugLines(POLICY_LOGGER, "=> updatePolicyAclEntrySets - Done!");
        }
    }

    /**
     * Recompute the policy ACLs affected by the selector of the given PolicyAcl.
     * @param acl the policy ACL in question
     */
    protected void updatePolicyAcl(final PolicyAcl acl) throws WTException {
        if (POLICY_LOGGER.isDebugEnabled()) {
            logDebugLines(POLICY_LOGGER, "=> updatePolicyAcl - IN: " + acl.getDisplay());
        }
        // The ACL's own selector, wrapped in a one-element set. The ACL and any others that
        // selector covers in its descendant domains are then recomputed, or deleted past the
        // threshold.
        final Set<AccessSelector> selectors = new HashSet<AccessSelector>(1);
        selectors.add(acl.getSelector());
        updatePolicyAcls(selectors);
        if (POLICY_LOGGER.isDebugEnabled()) {
            logDebugLines(POLICY_LOGGER, "<= updatePolicyAcl - OUT: " + acl.getDisplay());
        }
    }

    /**
     * On commit, remove the cached ACLs of the given domains, or all cached ACLs if no domains are given.
     */
    private void removeCachedACLs(final long[] domainIds) throws PersistenceException {
        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("=> removeCachedAcls- domainIds: " + domainIds);
        }
        // Eviction waits for commit, so a rollback leaves the cache matching the restored rows.
        // Nothing happens on rollback.
        Transaction.addTransactionListener(new TransactionListener() {

            public void notifyCommit() {
                if (domainIds != null) {
                    // The ids are boxed into a Set<Long> for the cache's domain-based remove.
                    Set<Long> set = new HashSet<Long>(domainIds.length);
                    for (final long id : domainIds) {
                        set.add(new Long( id ));
                    }
                    aclCache.remove( set );
                    if (POLICY_LOGGER.isDebugEnabled()) {
                        POLICY_LOGGER.debug("=> removeCachedAcls commit listener- domainIds: " + domainIds);
                    }
                } else {
                    // No ids means the delete was not limited by domain, so the whole cache is
                    // cleared.
                    aclCache.remove(null);
                }
            }

            public void notifyRollback() {
            }
        });
    }

    protected void deletePolicyAcls(final Set<AdminDomainRef> affectedDomains) throws WTException {
        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("=> deletePolicyAcls IN: domainRefs: " + affectedDomains);
        }
        // build a condition to delete any policy acls whose selector
        // is in our set of domains or their descendants.
        long[] domainIds = null;
        SearchCondition sc = null;
        // A null or empty set leaves the delete unfiltered, which removes every PolicyAcl row.
        // domainIds stays null, so the whole cache is cleared at commit.
        if ((affectedDomains != null) && (!affectedDomains.isEmpty())) {
            final Set<ObjectIdentifier> oids = getOidsFromDomainRefs(affectedDomains);
            // Each domain's set includes the domain itself. The ids therefore cover the given
            // domains and all their descendants, and overlapping subtrees collapse in
            // allDomainOids.
            final Map<ObjectIdentifier, Set<ObjectIdentifier>> descendantDomainOids = getDescendantDomainOids(oids);
            final Set<ObjectIdentifier> allDomainOids = new HashSet<ObjectIdentifier>();
            for (final Set<ObjectIdentifier> descentantOids : descendantDomainOids.values()) {
                allDomainOids.addAll(descentantOids);
            }
            domainIds = new long[allDomainOids.size()];
            int i = 0;
            for (final ObjectIdentifier domainOid : allDomainOids) {
                domainIds[i++] = domainOid.getId();
            }
            sc = new SearchCondition(PolicyAcl.class, "selector.ownerRef.key.id", domainIds);
        } else {
            POLICY_LOGGER.debug("No domains were specified so the query will not be filtered by domain.");
        }        
        try {
            // One batch delete statement, with no objects loaded. A property veto while building
            // it surfaces as WTException.
            DeleteBatchSpec dbs = new DeleteBatchSpec();
            dbs.setTarget(new ClassTableExpression(PolicyAcl.class));
            if(sc != null)
                dbs.setWhere(sc);
            PersistenceServerHelper.manager.execute(dbs);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        // Eviction is registered after the delete and runs only if the transaction commits.
        removeCachedACLs(domainIds);
        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("=> deletePolicyAcls OUT: done!");
        }
    }

    protected void deletePolicyAcls(final AccessSelector selector ) throws WTException {
        if (POLICY_LOGGER.isDebugEnabled()) {
            logDebugLines(POLICY_LOGGER, "=> deletePolicyAcls - IN: " + selector);
        }
        // build our composite where specification to be used when deleting
        // the objects from the database
        CompositeWhereExpression cwe = null;
        SearchCondition sc = null;
        long[] domainIds = null;

        // Limit the delete to the selector's domain and its descendants,
        // unless the selector belongs to the root domain.
        if (!AdministrativeDomainHelper.getRootDomainReference().equals(selector.getOwnerRef())) {
            // The descendant ids come from the domain server helper, not from this class's own
            // walk. The same ids are later evicted from the cache.
            domainIds = AdministrativeDomainServerHelper.manager.getDescendentDomainIds(selector.getOwnerRef());
            sc = new SearchCondition(PolicyAcl.class, "selector.ownerRef.key.id", domainIds);
            cwe = new CompositeWhereExpression(LogicalOperator.AND);
            cwe.append(sc);
        } else {
            POLICY_LOGGER.debug("The root domain was specified so the query will not be filtered by domain.");
        }

        // Limit the delete to the selector's type and its descendant types,
        // unless the selector applies to the top class.
        if (!AccessSelector.TOP_CLASS.equals(selector.getTypeId())) {
            // The selector's own type plus every descendant type from the type model, each in
            // persisted form; the set drops repeats.
            TypeIdentifier typeIdentifier = TypeIdentifierUtility.getTypeIdentifierFromPersistedType(selector.getTypeId());
            TypeIdentifier[] descendants = TYPE_MODEL.getDescendants(typeIdentifier);
            Set<String> typeIds = new HashSet<String>();
            typeIds.add(selector.getTypeId());
            for (TypeIdentifier descendantTypeIdentifier : descendants) {
                typeIds.add(TypeIdentifierUtility.getPersistedTypeFromTypeIdentifier(descendantTypeIdentifier));
            }
            sc = new SearchCondition(PolicyAcl.class, "selector.typeId", typeIds.toArray(new String[typeIds.size()]), true);
            if (cwe == null) {
                cwe = new CompositeWhereExpression(LogicalOperator.AND);
            }
            cwe.append(sc);
        } else {
            POLICY_LOGGER.debug("The TOP_CLASS type was specified so the query will not be filtered by type.");
        }

        // Limit the delete to the selector's state, unless it applies to all states.
        if (!"ALL".equals(selector.getStateName())) {
            // Any state name other than ALL filters on equality with the selector's state.
            sc = new SearchCondition(PolicyAcl.class, "selector.stateName", "=", selector.getStateName());

            if (cwe == null) {
                cwe = new CompositeWhereExpression(LogicalOperator.AND);
            }
            cwe.append(sc);
        }
        try {
            DeleteBatchSpec dbs = new DeleteBatchSpec();
            dbs.setTarget(new ClassTableExpression(PolicyAcl.class));
            // When the selector is in the root domain with TOP_CLASS and ALL, no condition is set
            // and every PolicyAcl row is deleted.
            if(cwe != null)
                dbs.setWhere(cwe);
            PersistenceServerHelper.manager.execute(dbs);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        // domainIds is null whenever the selector belongs to the root domain, even if type or
        // state narrowed the delete. In that case the whole cache is cleared at commit.
        removeCachedACLs(domainIds);
        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("<= deletePolicyAcls - OUT");
        }
    }

    /**
     * Splits multi-line text so each line becomes its own debug record. Every caller checks
     * isDebugEnabled first, because the text is built before this method is called.
     */
    private void logDebugLines(final Logger log, final String text) {
        final String[] lines = text.split("\n");
        for (final String l : lines) {
            log.debug(l);
        }
    }

}
