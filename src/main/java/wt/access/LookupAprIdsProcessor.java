/*
 * Reads raw query rows describing access policy rules and records, by rule id, those whose domain,
 * type and state form one of the wanted selectors. Each row becomes an AccessSelector that is
 * tested against the wanted set; matches go into foundMap, which getFoundAprsMap hands back once
 * the query has fed every row.
 */
package wt.access;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectIdentifier;
import wt.fc.ResultProcessor;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * ResultProcessor that maps access policy rule ids to the wanted selectors.
 */
public class LookupAprIdsProcessor implements ResultProcessor {

	private static final String CLASSNAME = LookupAprIdsProcessor.class
			.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	protected static final String COLUMN_SEP = "|";

	/**
	 * The wanted set is held by reference, and matching relies on AccessSelector equality.
	 */
	private Set<AccessSelector> selectorsToFind = null;
	private final HashMap<Long, AccessSelector> foundMap = new HashMap<Long, AccessSelector>();

	public LookupAprIdsProcessor(Set<AccessSelector> selectors) {
		this.selectorsToFind = selectors;
	}

	// overriding
	@Override
    public void addElement(Object element) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("BEGIN LookupAprIdsProcessor.addElement()");

		// result of raw query will be:
		// AccessControlPolicyRule.id | AdministrativeDomain.Id | typeId |
		// stateName
		// parse the results and populate foundMap with them
		Object[] inputLine = (Object[]) element;

		// Numeric columns arrive as BigDecimal and are narrowed to long; any other column type
		// fails the cast.
		Long oid = ((BigDecimal) inputLine[0]).longValue();
		Long adId = ((BigDecimal) inputLine[1]).longValue();
		String typeId = (String) inputLine[2];
		String stateName = (String) inputLine[3];

		// The domain id column is wrapped as an AdministrativeDomain reference so the selector can
		// equal one built from a domain reference.
		AccessSelector selector = AccessSelector.newAccessSelector(
				AdminDomainRef.newAdminDomainRef(ObjectIdentifier.newObjectIdentifier(AdministrativeDomain.class.getName(), adId)), typeId, stateName);

		if (selectorsToFind.contains(selector)) {
			if (logger.isDebugEnabled()) logger.debug("adding element id " + oid + ", selector=" + selector + " to foundMap.");
			// A later row with the same rule id replaces the earlier selector.
			foundMap.put(oid, selector);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("parsed element id is " + oid + ", selector is "
					+ selector);
			logger.trace("END LookupAprIdsProcessor.addElement()");
		}
	}

	@Override
    public int size() {
		return 0;
	}

	public HashMap<Long, AccessSelector> getFoundAprsMap() {
		// Returns the live map, not a copy.
		return foundMap;
	}
}
