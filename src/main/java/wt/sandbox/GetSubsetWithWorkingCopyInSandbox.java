/*
 * Finds which members of a collection have a counterpart in a given sandbox container. The query
 * joins two views of Interoperable: one limited to the input collection, the other to objects in
 * the container whose state is IOP_O_O. With sameVersion false the two rows need only share a
 * master; with it true they must be the original and working copy of one SandboxCheckoutLink. The
 * persistence query fills a set keyed like the input, and null or empty input returns an empty
 * set.
 */
package wt.sandbox;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.query.ClassViewExpression;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * <p>
 * Specifies two methods which determine the subset of the specified
 * collection that has a working copy in the given sandbox container. <br>
 * : get(WTCollection target, WTContainerRef sandbox, boolean sameVersion) - if the
 * third boolean argument is false, working copies of any version of the
 * same master are considered<br>
 * : get(WTCollection target, WTContainerRef sandbox) - equivalent to
 * get(target, sandbox, false)
 * <p>
 * The target can be a collection of objects or versions.
 */
class GetSubsetWithWorkingCopyInSandbox {
	private static final Logger logger;

	static {
		try {
			logger = LogR.getLogger(GetSubsetWithWorkingCopyInSandbox.class.getName());
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Same as the three-argument get with sameVersion false, so any version of a master counts.
	 */
	static WTSet get(WTCollection target, WTContainerRef sandbox) throws WTException {
		logger.trace("entering get...checking for different version");
		return get(target, sandbox, false);
	}

	static WTSet get(WTCollection coll, WTContainerRef container, boolean sameVersion) throws WTException {
		if (logger.isDebugEnabled())
			logger.trace("entering get...: restrict to the same version? = " + sameVersion);
		WTHashSet result;
		if (coll == null)
			result = new WTHashSet(0, 0);
		else {
			result = new WTHashSet(coll.size(), coll.getKeyMask());
		}

		if ((coll == null) || (coll.size() == 0)) {
			return result;
		}

		// The container reference's key is read as an ObjectIdentifier and only its numeric id
		// goes into the query.
		QuerySpec qs = constructQuery(coll, ((ObjectIdentifier)container.getKey()).getId(), coll.getKeyMask(), sameVersion);

		PersistenceServerHelper.manager.query(qs, result);
		if (logger.isDebugEnabled()) {
			logger.debug("Returning results: " + result.toString());
		}

		return result;
	}

	private static QuerySpec constructQuery(WTCollection objs, long container, int type, boolean sameVersion) throws QueryException {
		logger.trace("entering constructQuery...");

		// wsc holds the input rows and aux the candidate rows in the sandbox; both are
		// Interoperable views so master, oid and branch columns can be compared across them.
		ClassViewExpression wsc = new ClassViewExpression(Interoperable.class);
		QueryUtil.appendObjOrVerCriteriaOnClassViewExpression(objs, wsc);
		ClassViewExpression aux = new ClassViewExpression(Interoperable.class);

		QuerySpec qs = new QuerySpec();

		int join = -1;
		int wscFromLabel = qs.appendFrom(wsc);

		int auxFromLabel = qs.appendFrom(aux);

		qs.appendSelect(QueryUtil.getOidClassAttr(), new int[] { wscFromLabel }, false);
		// Mask 2 selects the branch id so rows become version references; otherwise the oid is
		// selected.
		if (type == 2)
			qs.appendSelect(QueryUtil.getBranchIdAttr(), new int[] { wscFromLabel }, false);
		else {
			qs.appendSelect(QueryUtil.getOidAttr(), new int[] { wscFromLabel }, false);
		}

		// The container restriction is set on the aux view itself, while the state check below
		// goes into the main where clause against the aux label.
		SearchCondition wscUsage = new SearchCondition(QueryUtil.getCntrAttr(), "=", new ConstantExpression(Long.valueOf(container)));
		try
		{
			aux.setWhere(wscUsage);
		} catch (WTPropertyVetoException ve) {
			throw new QueryException(ve);
		}

		qs.appendWhere(new SearchCondition(QueryUtil.getIStatetr(), "=", new ConstantExpression(IOPState.IOP_O_O)), new int[] { auxFromLabel });

		qs.appendAnd();
		// Example: input version B of master M matches if any IOP_O_O object in the container has
		// master M, even if that object is version A.
		if (!sameVersion) {
			qs.appendWhere(new SearchCondition(QueryUtil.getMasterAttr(), "=", QueryUtil.getMasterAttr()), new int[] { wscFromLabel, auxFromLabel });
		}
		else {
			// join stays -1 unless this branch adds the link class; the link ties the input row by
			// oid to its original copy and the aux row by branch to its working copy.
			join = qs.appendClassList(SandboxCheckoutLink.class, false);
			qs.appendWhere(new SearchCondition(QueryUtil.getOidAttr(), "=", QueryUtil.getSclOrigCopyRefAttr()), new int[] { wscFromLabel, join });

			qs.appendAnd();
			qs.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "=", QueryUtil.getSclWrkgCopyRefAttr()), new int[] { auxFromLabel, join });
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Query spec = " + qs.toString());
		}
		return qs;
	}
}
