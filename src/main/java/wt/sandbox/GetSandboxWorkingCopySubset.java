/*
 * Returns the members of the input that are the working copy side of a SandboxCheckoutLink, by
 * joining an Interoperable view to the link on branch id. The result set takes the input's key
 * mask, and constructQuery selects the class name plus either oid or branch id to match it, so the
 * persistence query can fill the set directly. Null or empty input returns an empty set without
 * querying.
 */
package wt.sandbox;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * <p>
 * This class specifies a single static method: <br>
 * get(WTCollection input, boolean excludeTerminal)
 * <p>
 * It returns the subset of the input that are working copies of a sandbox
 * checkout. The input collection may be composed of object references or
 * version references. If excludeTerminal is true, terminal versions are
 * excluded from the result.
 */
class GetSandboxWorkingCopySubset {
	private static final Logger logger;

	static {
		try {
			logger = LogR.getLogger(GetSandboxWorkingCopySubset.class.getName());
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	static WTSet get(WTCollection input, boolean excludeTerminal) throws WTException {

		logger.trace("entering get...");
		if (logger.isDebugEnabled()) {
			logger.debug("Input collection -- " + input);
			logger.debug("Exclude terminal? " + excludeTerminal);
		}
		// Sized and keyed like the input so added rows come back as the same kind of reference; a
		// null input gets an empty set with mask 0.
		WTHashSet result = null;
		if (input == null)
			result = new WTHashSet(0, 0);
		else {
			result = new WTHashSet(input.size(), input.getKeyMask());
		}

		if ((input == null) || (input.size() == 0)) {
			logger.debug("Input is null or empty");
			return result;
		}

		int type = input.getKeyMask();
		if (logger.isDebugEnabled())
			logger.debug("Object reference? " + (type == 1));

		QuerySpec qs = constructQuery(input, excludeTerminal, type);

		PersistenceServerHelper.manager.query(qs, result);
		if (logger.isDebugEnabled()) {
			logger.debug("Found results: " + result.toString());
		}

		return result;
	}

	private static QuerySpec constructQuery(WTCollection input,
			boolean excludeTerminal, int type) throws QueryException,
			WTException {
		logger.trace("entering constructQuery...");

		ClassViewExpression from = new ClassViewExpression(
				Interoperable.class);
		QueryUtil.appendObjOrVerCriteriaOnClassViewExpression(input, from);

		QuerySpec qs = new QuerySpec();
		int join = qs.appendClassList(SandboxCheckoutLink.class, false);
		int fromLabel = qs.appendFrom(from);

		qs.appendSelect(QueryUtil.getOidClassAttr(),
				new int[] { fromLabel }, false);

		// Mask 2, which the package logs as version references, needs the branch id per row;
		// otherwise the row's oid identifies the object.
		if (type == 2)
			qs.appendSelect(QueryUtil.getBranchIdAttr(),
					new int[] { fromLabel }, false);
		else {
			qs.appendSelect(QueryUtil.getOidAttr(),
					new int[] { fromLabel }, false);
		}
		// Keeps only Interoperables whose branch is some link's working copy, so inputs never
		// checked out into a sandbox drop out.
		SearchCondition checkOutConstraint = new SearchCondition(
				QueryUtil.getBranchIdAttr(), "=",
				QueryUtil.getSclWrkgCopyRefAttr());

		qs.appendWhere(checkOutConstraint,
				new int[] { fromLabel, join });
		// appendAnd is needed first so the version filter is combined with the join condition.
		if (excludeTerminal) {
			qs.appendAnd();
			QueryUtil.filterOutVersions(qs, fromLabel, false);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("QuerySpec is == " + qs);
		}
		return qs;
	}
}
