/*
 * Matches AccessPolicyRule objects from query rows to a fixed set of wanted selectors. The
 * constructor maps every wanted selector to null; addElement reads the rule in each row's first
 * column and stores it if its selector is wanted. After the query,
 * getSelectorsToAccessPolicyRuleMap shows which selectors found a rule and which are still null.
 */
package wt.access;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ResultProcessor;
import wt.log4j.LogR;
import wt.util.WTException;

final class LookupAprsProcessor implements ResultProcessor {

	private static final String CLASSNAME = LookupAprsProcessor.class.getName();
	protected static final String COLUMN_SEP = "|";

	private final Map<AccessSelector, AccessPolicyRule> selectorsToAccessPolicyRuleMap;

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	public LookupAprsProcessor(Set<AccessSelector> selectors)
			throws WTException {
		this.selectorsToAccessPolicyRuleMap = new HashMap<AccessSelector, AccessPolicyRule>();

		// initialize initial map with selectors -> aprs
		for (Iterator<AccessSelector> iter = selectors.iterator(); iter.hasNext();) {
			AccessSelector selector = (AccessSelector) iter.next();
			// Null marks a selector with no rule found yet, and the containsKey test in addElement
			// depends on these keys being present.
			selectorsToAccessPolicyRuleMap.put(selector, null);
		}

	}

	// overriding
	@Override
    public void addElement(Object element) throws WTException {
		if (logger.isTraceEnabled()) logger.trace("BEGIN LookupAprsProcessor.addElement()");

		// first column holds the AccessPolicyRule; record it for a wanted selector
		Object[] inputLine = (Object[]) element;

		AccessPolicyRule apr = (AccessPolicyRule) inputLine[0];
		AccessSelector selector = apr.getSelector();

		if (selectorsToAccessPolicyRuleMap.containsKey(selector)) {
			if (logger.isDebugEnabled()) logger.debug("adding selector=" + selector + " to selectorsToAccessPolicyRuleMap.");
			// Rules with unwanted selectors are skipped; a second rule with the same selector
			// overwrites the first.
			selectorsToAccessPolicyRuleMap.put(selector, apr);
		}

		if (logger.isTraceEnabled()) logger.trace("END LookupAprsProcessor.addElement()");
	}

	@Override
    public int size() {
		// Returns 0 in every case; results are read from the map.
		return 0;
	}

	public Map<AccessSelector, AccessPolicyRule> getSelectorsToAccessPolicyRuleMap() {
		return this.selectorsToAccessPolicyRuleMap;
	}
}
