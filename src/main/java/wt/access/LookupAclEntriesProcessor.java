/*
 * Collects access control list entries from query rows and groups them by the access control rule
 * selector each entry forms, keeping only selectors named at construction. The constructor seeds
 * the result map with the wanted selectors. addElement takes each entry's policy rule id, looks up
 * its AccessSelector in foundAprsMap, and rebuilds a selector from the domain, type, state and
 * principal. createQuerySpec builds the query whose rows feed addElement, limited to the rule ids
 * in foundAprsMap and to the principals of the given rules. getWTAclEntriesForAccessRules returns
 * the map, in which a wanted selector with no entries stays mapped to null.
 */
package wt.access;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectIdentifier;
import wt.fc.ResultProcessor;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

class LookupAclEntriesProcessor implements ResultProcessor {

	private static final String CLASSNAME = LookupAclEntriesProcessor.class.getName();
	protected static final String COLUMN_SEP = "|";

	/**
	 * Keyed by access policy rule object id. It is used both to resolve each incoming entry and as
	 * the id list in createQuerySpec.
	 */
	private final Map<Long, AccessSelector> foundAprsMap;
	/**
	 * Keys are fixed at construction. A value stays null until the first entry for that selector
	 * arrives, then maps permission type to entry, so a later entry with the same permission type
	 * replaces the earlier one.
	 */
	private final Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> accessRuleKeyToAclEntries = new HashMap<AccessControlRuleSelector, Map<Integer, WTAclEntry>>();

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	public LookupAclEntriesProcessor(Map<Long, AccessSelector> foundAprsMap,
			Set<AccessControlRuleSelector> selectors) {
		this.foundAprsMap = foundAprsMap;

		// only entries matching these selectors are collected
		for (AccessControlRuleSelector selector : selectors) {
			// Null values let addElement test membership through keySet while still telling apart
			// selectors that have had no entry yet.
			accessRuleKeyToAclEntries.put(selector, null);
		}
	}

	// overriding
	@Override
    public void addElement(Object element) throws WTException {
		if (logger.isTraceEnabled()) logger.trace("BEGIN LookupAclEntriesProcessor.addElement()");

		// return the WTAclEntry col
		WTAclEntry wtAcl = (WTAclEntry) ((Object[]) element)[0];
		// The entry's acl reference points at its policy rule, and that object id is the key into
		// foundAprsMap.
		long apRuleId = ((ObjectIdentifier) wtAcl.getAclReference().getKey()).getId();
		AccessSelector accessSelector = foundAprsMap.get(apRuleId);
		// A rule id missing from foundAprsMap fails the whole processing rather than dropping the
		// row.
		if (accessSelector == null) {
			throw new WTException(
					"LookupAclEntriesProcessor.addElement(): encountered an unknown AccessPolicyRule id '"
							+ apRuleId + "'");
		}

		AdminDomainRef domainRef = AdminDomainRef
				.newAdminDomainRef(((ObjectIdentifier) accessSelector
						.getOwnerRef().getKey()));
		String externalTypeIdentifier = TypedUtility
				.getExternalTypeIdentifier(accessSelector.getTypeId());
		String stateName = accessSelector.getStateName();
		// The stored state name "ALL" is passed to State.toState as null rather than as a name.
		if (("ALL".equals(stateName))) {
			stateName = null;
		}

		State state = State.toState(stateName);
		AccessControlRule accessControlRule = new AccessControlRule(domainRef, externalTypeIdentifier,
				state, wtAcl.getPrincipalReference());
		// The flag is copied onto the rule before its selector is read, so whatever the selector
		// takes from the rule reflects it.
		accessControlRule.setAllExceptPrincipal(wtAcl.isAllExceptPrincipal());
		AccessControlRuleSelector accessControlRuleSelector2 = accessControlRule.getAccessControlRuleSelector();
		
		// Entries whose selector was not requested at construction are dropped without notice.
		if (this.accessRuleKeyToAclEntries.keySet().contains(accessControlRuleSelector2)) {
			if (this.accessRuleKeyToAclEntries.get(accessControlRuleSelector2) == null) {
				Map<Integer, WTAclEntry> aclEntries = new HashMap<Integer, WTAclEntry>();
				aclEntries.put(wtAcl.getPermissionType(), wtAcl);
				this.accessRuleKeyToAclEntries.put(accessControlRuleSelector2, aclEntries);
			} else {
				this.accessRuleKeyToAclEntries.get(accessControlRuleSelector2).put(wtAcl.getPermissionType(), wtAcl);
			}
			if (logger.isTraceEnabled()) logger.trace("END LookupAclEntriesProcessor.addElement()");
		}
		
	} // addElement

	@Override
    public int size() {
		// Returns 0 however many rows were added; results are read through
		// getWTAclEntriesForAccessRules.
		return 0;
	}

	public Map<AccessControlRuleSelector, Map<Integer, WTAclEntry>> getWTAclEntriesForAccessRules() {
		// Returns the internal map itself, so callers see the processor's live state.
		return this.accessRuleKeyToAclEntries;
	}

	/**
	 * Only the values of queryMap are read; its keys play no part in the query.
	 */
	protected QuerySpec createQuerySpec(
			Map<AccessSelector, Set<AccessControlRule>> queryMap)
			throws QueryException, WTPropertyVetoException, WTException {

		// we're interested in the WTAclEntry table

		QuerySpec qs = new QuerySpec(WTAclEntry.class);
		String wtAclEntryAttrName = "aclReference.key.id";
		// get the list of the access control policy rule OIDs
		long[] aprIds = new long[foundAprsMap.keySet().size()];
		int idx = 0;
		for (long id : foundAprsMap.keySet()) {
			aprIds[idx++] = id;
		}

		// add the conditions for our OIDs for aclReference.key.id in (oid1,
		// oid2,....)
		qs.appendWhere(new SearchCondition(WTAclEntry.class,
				wtAclEntryAttrName, aprIds), null);

		// don't try to add all the conditions if the incoming list is empty
		Set<Long> principalIdSet = new HashSet<Long>();
		// Principal ids from all rule sets go into one set, so a principal named by two rules
		// appears once in the IN list.
		Iterator<Set<AccessControlRule>> iter = queryMap.values().iterator();
		while (iter.hasNext()) {
			Set<AccessControlRule> principalSet = iter.next();
			for (AccessControlRule accessControlRule : principalSet) {
				// get the principalReference and extract the Id
				ObjectIdentifier oid = (ObjectIdentifier) accessControlRule
						.getPrincipalRef().getKey();
				principalIdSet.add(oid.getId());

			} // for
		} // while

		// if we got some, great add these to the query
		if (!principalIdSet.isEmpty()) {
			// get a primitive array of long's to match the incoming Set
			long[] principalIdLongArray = new long[principalIdSet.size()];
			int primIndex = 0;
			for (long longRef : principalIdSet) {
				principalIdLongArray[primIndex++] = longRef;
			}

			// appendAnd joins the principal condition to the rule id condition, so rows must match
			// both.
			qs.appendAnd();
			String wtAclEntryPrincipalAttrName = "principalReference.key.id";
			qs.appendWhere(new SearchCondition(WTAclEntry.class,
					wtAclEntryPrincipalAttrName, principalIdLongArray), null);
		}

		// no limit on the result set size
		qs.setQueryLimit(-1);

		if (logger.isDebugEnabled()) {
			logger.debug("query is " + qs.toString());
		}

		return qs;

	} // createQuerySpec

} // LookupAclEntriesProcessor
