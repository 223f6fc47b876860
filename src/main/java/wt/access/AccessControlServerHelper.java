package wt.access;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.PDSObjectInput;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * Server side access control helper routines.
 */

public class AccessControlServerHelper implements Externalizable {
    private static final String CLASSNAME = AccessControlServerHelper.class.getName();

    protected static final Object DISABLE_NOT_AUTHORIZED_AUDIT = new Object();

    protected static final String COLUMN_SEP = "|";

    /**
     * Resolved once when the class is loaded and shared by every caller.
     */
    public static final AccessControlManagerSvr manager = (AccessControlManagerSvr) ManagerServiceFactory.getDefault()
            .getManager(AccessControlManagerSvr.class);

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    // version uid of the older externalization format
    protected static final long OLD_FORMAT_VERSION_UID = 1488025546074941428L;

    public static final Object ACCESS_CONTROL_ALREADY_SET = new Object();

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The class has no instance state, so only the version is written; both accepted versions
        // read nothing after it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(AccessControlServerHelper delegate, ObjectInput input, long version,
            boolean forceSupertype, boolean evolvingMultipleTwoPhasedDelegates)
            throws IOException, ClassNotFoundException {
        boolean result = true;

        if (version == EXTERNALIZATION_VERSION_UID) {
            result = readVersion957977401221134810L(input, version, evolvingMultipleTwoPhasedDelegates);
        } else {
            // an older format: read it and have PDS blobs rewritten
            result = readOldVersion(input, version, forceSupertype, evolvingMultipleTwoPhasedDelegates);

            // Reached only after readOldVersion returned, so an unknown version has already thrown
            // and requests no rewrite; non-PDS streams never request one.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return result;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean forceSupertype,
            boolean evolvingMultipleTwoPhasedDelegates) throws IOException, ClassNotFoundException {
        // nothing to do
        boolean result = true;

        // The older format has no members either, so accepting its version is all there is to
        // read.
        if (version == OLD_FORMAT_VERSION_UID) {
            result = true;
        } else {
            // The message names the current version as the local one, since that is what this
            // class writes.
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + version
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return result;
    }

    /**
     * Pair with reenableNotAuthorizedAudit, in a finally block where an exception can occur, so
     * the disabled state on the current MethodContext is not left behind.
     */
    public static void disableNotAuthorizedAudit() {
        MethodContext.getContext().disableNotAuthorizedAudit();
    }

    public static boolean isNotAuthorizedAuditEnabled() {
        return MethodContext.getContext().isNotAuthorizedAuditEnabled();
    }

    public static void reenableNotAuthorizedAudit() {
        MethodContext.getContext().reenableNotAuthorizedAudit();
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long version,
            boolean evolvingMultipleTwoPhasedDelegates) throws IOException, ClassNotFoundException {
        // this version has no members to read
        boolean result = true;
        return result;
    }

    /**
     * Returns the entries of the given acl, or an empty vector if it has no
     * entry set.
     *
     * @param acl -
     * @return Entries
     * @exception wt.util.WTException -
     **/
    public static EnumeratorVector getAclEntries(PolicyAcl acl) throws wt.util.WTException {
        EnumeratorVector ev;

        // acl must be non-null. A missing entry set gives an empty vector, never null, so callers
        // can iterate the result directly.
        AclEntrySet entrySet = acl.getEntrySet();

        if (entrySet == null) {
            ev = new EnumeratorVector();
        } else {
            ev = entrySet.getEntries();
        }

        return ev;
    }

    /**
     * This routine finds access control rules for the matching AccessSelector,
     * select the corresponding AclEntrySet and populate the AccessControlRule
     * class with the data. Note that the returned list has the same
     * cardinality as the input list. The elements in the same position in the
     * input and output lists correspond.
     *
     * @param List of AccessControlRule, must be non-null.
     * @return List of found AccessControlRules, null where no rule matched
     *
     */
    protected static List<AccessControlRule> findAccessControlRules(List<AccessControlRule> rules)
            throws WTException, QueryException, WTPropertyVetoException {
        // Pre-filling with nulls makes the result the same size as the input and lets
        // result.set(i) put each match at its input position; positions left null had no match.
        List<AccessControlRule> result = new ArrayList<AccessControlRule>();
        for (int i = 0; i < rules.size(); i++) {
            result.add(null);
        }

        // Duplicates collapse in ruleSet so each selector is queried once, while ruleSelectors
        // keeps one entry per input position so every duplicate still gets its own result.
        Set<AccessControlRule> ruleSet = new HashSet<AccessControlRule>(rules);
        List<AccessControlRuleSelector> ruleSelectors = new ArrayList<AccessControlRuleSelector>();
        for (AccessControlRule acr : rules) {
            ruleSelectors.add(acr.getAccessControlRuleSelector());
        }
        // map between AccessPolicyRule Ids and AccessSelectors
        HashMap<Long, AccessSelector> selectorsByApr = new HashMap<Long, AccessSelector>();
        HashMap<AccessSelector, Set<AccessControlRule>> rulesBySelector = getAccessPolicyRules(ruleSet, selectorsByApr);
        // With no matching AccessPolicyRule the acl entry query is skipped and the all-null list
        // is returned.
        if (selectorsByApr.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found no matching AccessPolicyRules for any of the rules.");
            }
            return result;
        }

        // note that input is a list, but we may end-up having duplicate
        // selectors in this list...
        Set<AccessControlRuleSelector> selectorSet = new HashSet<AccessControlRuleSelector>();
        selectorSet.addAll(ruleSelectors);

        Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> perms = lookupAclEntriesByApr(rulesBySelector,
                selectorSet, selectorsByApr);

        for (int i = 0; i < ruleSelectors.size(); i++) {
            AccessControlRuleSelector acrs = ruleSelectors.get(i);
            if (perms.get(acrs) != null) {
                Map<Integer, WTAclEntry> m = perms.get(acrs);
                // A fresh rule is built for each position, so duplicate inputs get distinct
                // objects that share only the selector and entries.
                AccessControlRule acr = new AccessControlRule();
                acr.setAccessControlRuleSelector(acrs);
                populateRuleWithEntries(acr, m);
                result.set(i, acr);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(result.size() + " rules queried for. " + perms.size() + " matching rules found. "
                    + (result.size() - perms.size()) + " rules had no match");
        }
        return result;
    }

    /**
     * Helper method to populate a rule with a set of ACLEntries.
     *
     * @param rule
     * @param entrySet
     */
    private static void populateRuleWithEntries(AccessControlRule rule, Map<Integer, WTAclEntry> entrySet) {
        // Keys 0, 1 and 2 are the only accepted indicators. Entries are applied one by one, so an
        // unknown key throws after earlier entries may already be set on the rule, and the whole
        // findAccessControlRules call fails.
        for (Map.Entry<Integer, WTAclEntry> entry : entrySet.entrySet()) {
            switch (entry.getKey().intValue()) {
            case 0: // grant
                rule.setGrantEntryId(entry.getValue().getPersistInfo().getObjectIdentifier());
                rule.setGrantPermissions(entry.getValue().getPermissionSet());
                break;
            case 1: // deny
                rule.setDenyEntryId(entry.getValue().getPersistInfo().getObjectIdentifier());
                rule.setDenyPermissions(entry.getValue().getPermissionSet());
                break;
            case 2: // absolute deny
                rule.setAbsoluteDenyEntryId(entry.getValue().getPersistInfo().getObjectIdentifier());
                rule.setAbsoluteDenyPermissions(entry.getValue().getPermissionSet());
                break;
            default:
                throw new WTInvalidParameterException("invalid permission type indicator " + entry.getKey());
            }
        }
    }

    /**
     * Query for the AccessPolicyRule decriptors for each rule in the set
     * given. This is being used by the findAccessControlRules bulk method
     * 
     * This method executes a query for AccessPolicyRules matching on appropriate
     * fields of the rules.
     *
     * @param rules - the set of AccessControlRules being searched
     * @param matchingAprs - an output paramter of AccessPolicyRule ids that
     *           match the ones being searched
     * @return - a mapping of AccessSelectors to AccessControlRules
     *
     * @throws WTException
     * @throws QueryException - thrown if a query cannot be created
     * @throws WTPropertyVetoException
     **/
    protected static HashMap<AccessSelector, Set<AccessControlRule>> getAccessPolicyRules(
            Set<AccessControlRule> rules, HashMap<Long, AccessSelector> matchingAprs) throws QueryException,
                    WTException, WTPropertyVetoException {
        // stores AccessSelectors with associated AccessControlRules
        HashMap<AccessSelector, Set<AccessControlRule>> aprSet = new HashMap<AccessSelector, Set<AccessControlRule>>();

        // iterate over the rules, store Selectors with associated Rules
        for (AccessControlRule rule : rules) {
            // Rules with equal AccessSelectors share one set, so each selector appears once in the
            // query and still maps back to all its rules.
            AccessSelector key = rule.getSelector();

            // check to see if this selector has been seen yet
            // add it if it has not
            Set<AccessControlRule> set = aprSet.get(key);
            if (set == null) {
                set = new HashSet<AccessControlRule>();
                set.add(rule);
                aprSet.put(key, set);
            } else {
                set.add(rule);
            }
        }

        // Execute the lookup of AccessPolicyRules to get all the potential ids.
        LookupAprIdsProcessor processor = new LookupAprIdsProcessor(aprSet.keySet());
        // Query and processor take the same keySet, so both work on the same selectors.
        QuerySpec query = createLookupAprIdsQuerySpec(aprSet.keySet());
        PersistenceServerHelper.manager.query(query, processor);

        // collect the ids of the matching AccessPolicyRules
        matchingAprs.putAll(processor.getFoundAprsMap());

        if (logger.isDebugEnabled()) {
            logger.debug(aprSet.size() + " unique AccessSelectors");
            logger.debug(matchingAprs.size() + " matching AccessPolicyRules");
        }
        return aprSet;
    }

    /**
     * Looks up the acl entries of the given AccessPolicyRules in bulk.
     *
     * @param aprSet - the AccessControlRules grouped by AccessSelector
     * @param ruleSelectors - the selectors of the rules being searched
     * @param selectorsByApr - the AccessSelectors by AccessPolicyRule id
     * @return - the acl entries by permission type for each rule selector
     *
     * @throws WTException
     * @throws QueryException - thrown if a query cannot be created
     * @throws WTPropertyVetoException
     **/
    protected static Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> lookupAclEntriesByApr(
            Map<AccessSelector, Set<AccessControlRule>> aprSet, Set<AccessControlRuleSelector> ruleSelectors,
            Map<Long, AccessSelector> selectorsByApr)
                    throws WTException, QueryException, WTPropertyVetoException {

        // The processor builds the entry query and also receives its rows, so the same instance
        // must be used for createQuerySpec, the query and the results.
        LookupAclEntriesProcessor processor = new LookupAclEntriesProcessor(selectorsByApr, ruleSelectors);

        QuerySpec entryQuery = processor.createQuerySpec(aprSet);
        PersistenceServerHelper.manager.query(entryQuery, processor);
        Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> results = processor.getWTAclEntriesForAccessRules();
        return results;
    }

    /**
     * Create the query spec for the AccessPolicyRules matching the set of
     * AccessSelectors.
     *
     * @param selectors - Set of AccessSelectors to create query spec for.
     * @return - a QuerySpec for searching on AccessSelectors
     *
     * @throws QueryException - throws if the query spec cannot be created
     * @throws WTPropertyVetoException
     * @see #createLookupAprIdsQuerySpec
     **/
    protected static QuerySpec createLookupAprsQuerySpec(Set<AccessSelector> selectors)
            throws QueryException, WTPropertyVetoException {
        final String domain = "selector.ownerRef.key.id";
        final String type = "selector.typeId";
        final String state = "selector.stateName";

        // Create the query spec
        QuerySpec queryspec = new QuerySpec(AccessPolicyRule.class);

        // this should probably do some edge condition checking......
        WTSet domains = new WTHashSet();
        Set<String> typeIds = new HashSet<String>();
        Set<String> states = new HashSet<String>();

        for (AccessSelector selector : selectors) {
            // add fields to the respective sets to construct query
            domains.add(selector.getOwnerRef());

            typeIds.add(selector.getTypeId());

            String stateName = selector.getStateName();

            // A null state name becomes "ALL", the marker AccessControlRuleSelector.getSelector
            // also uses, so rules for all states are still found.
            if (stateName == null) {
                stateName = "ALL";
            }
            states.add(stateName);
        }

        // always search on domain - this should prevent doing a
        // query spec without a where condition
        queryspec.appendWhere(new SearchCondition(AccessPolicyRule.class, domain, domains.toIdArray()), null);

        // and match the type ids
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(AccessPolicyRule.class, type, typeIds.toArray(new String[0]), true),
                null);

        // and match the state names
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(AccessPolicyRule.class, state, states.toArray(new String[0]), true),
                null);
        queryspec.setQueryLimit(-1);

        if (logger.isDebugEnabled()) {
            logger.debug("createLookupAprsQuerySpec: query is " + queryspec);
        }

        return queryspec;
    }

    /**
     * Create the query spec selecting the id, domain, type and state of the
     * AccessPolicyRules matching the set of AccessSelectors.
     *
     * @param selectors - Set of AccessSelectors to create query spec for.
     * @return - a QuerySpec for searching on AccessSelectors
     *
     * @throws QueryException - throws if the query spec cannot be created
     * @throws WTPropertyVetoException
     * @see #createLookupAprsQuerySpec(Set)
     **/
    protected static QuerySpec createLookupAprIdsQuerySpec(Set<AccessSelector> selectors)
            throws QueryException, WTPropertyVetoException {
        final String domain = "selector.ownerRef.key.id";
        final String type = "selector.typeId";
        final String state = "selector.stateName";

        // Create the query spec
        QuerySpec queryspec = new QuerySpec(AccessPolicyRule.class);

        // add fields to the select statement - basic info
        int index = 0;
        queryspec.setSelect(0, false);
        // Columns come from index 0, the AccessPolicyRule class given to the QuerySpec
        // constructor, in the order id, domain, type, state. This is the order of values in each
        // result row, so whatever reads the rows depends on these positions.
        queryspec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", index, false);
        queryspec.appendSelectAttribute(domain, index, false);
        queryspec.appendSelectAttribute(type, index, false);
        queryspec.appendSelectAttribute(state, index, false);

        // this should probably do some edge condition checking......
        WTSet domains = new WTHashSet();
        Set<String> typeIds = new HashSet<String>();
        Set<String> states = new HashSet<String>();

        for (AccessSelector selector : selectors) {
            // add fields to the respective sets to construct query
            domains.add(selector.getOwnerRef());

            typeIds.add(selector.getTypeId());

            String stateName = selector.getStateName();

            // Same null-to-"ALL" rule as in createLookupAprsQuerySpec; keep the two in step.
            if (stateName == null) {
                stateName = "ALL";
            }
            states.add(stateName);
        }

        // always search on domain - this should prevent doing a
        // query spec without a where condition
        queryspec.appendWhere(new SearchCondition(AccessPolicyRule.class, "selector.ownerRef.key.id",
                domains.toIdArray()), null);

        // and match the type ids
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(AccessPolicyRule.class, type, typeIds.toArray(new String[0]), true),
                null);

        // and match the state names
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(AccessPolicyRule.class, state, states.toArray(new String[0]), true),
                null);
        queryspec.setQueryLimit(-1);

        if (logger.isDebugEnabled()) {
            logger.debug("createLookupAprIdsQuerySpec: query is " + queryspec);
        }

        return queryspec;
    }
}
