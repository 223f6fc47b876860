package wt.sandbox;

import wt.fc.collections.WTCollection;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTPropertyVetoException;

class QueryUtil {

	private static final int VERSION_KEYS = 2;

	static ClassAttribute getOidAttr() throws QueryException {
		return new ClassAttribute(Interoperable.class, "thePersistInfo.theObjectIdentifier.id");
	}

	static ClassAttribute getOidClassAttr() throws QueryException {
		return new ClassAttribute(Interoperable.class, "thePersistInfo.theObjectIdentifier.classname");
	}

	static ClassAttribute getBranchIdAttr() throws QueryException {
		return new ClassAttribute(Interoperable.class, "iterationInfo.branchId");
	}

	static ClassAttribute getLatestIterAttr() throws QueryException {
		return new ClassAttribute(Interoperable.class, "iterationInfo.latest");
	}

	static ClassAttribute getMasterAttr() throws QueryException {
		return new ClassAttribute(Interoperable.class, "masterReference.key.id");
	}

	static ClassAttribute getCntrAttr() throws QueryException {
		return new ClassAttribute(Interoperable.class, Interoperable.CONTAINER_ID);
	}

	static ClassAttribute getCntrClassAttr() throws QueryException {
		return new ClassAttribute(Interoperable.class, Interoperable.CONTAINER_REFERENCE + ".key.classname");
	}

	static ClassAttribute getIStatetr() throws QueryException {
		return new ClassAttribute(Interoperable.class, Interoperable.INTEROP_INFO + "." + InteropInfo.IOP_STATE);
	}

	static ClassAttribute getSclOrigCopyRefAttr() throws QueryException {
		return new ClassAttribute(SandboxCheckoutLink.class, "roleAObjectRef.key.id");
	}

	static ClassAttribute getSclWrkgCopyRefAttr() throws QueryException {
		return new ClassAttribute(SandboxCheckoutLink.class, "roleBObjectRef.key.branchId");
	}

	static void appendObjOrVerCriteriaOnClassViewExpression(WTCollection input, ClassViewExpression view) throws QueryException {
		ClassAttribute key = input.getKeyMask() == VERSION_KEYS ? getBranchIdAttr() : getOidAttr();
		try {
			view.setWhere(new SearchCondition(key, SearchCondition.IN, new ArrayExpression(input.toIdArray())));
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}
	}

	static void filterOutVersions(QuerySpec qs, int fromIndex, boolean abandonedToo) throws QueryException {
		Object[] states = abandonedToo ? new Object[] { IOPState.IOP_TERMINAL.toString(), IOPState.IOP_ABANDONED.toString() }
				: new Object[] { IOPState.IOP_TERMINAL.toString() };
		qs.appendOpenParen();
		qs.appendWhere(new SearchCondition(getIStatetr(), SearchCondition.IS_NULL), new int[] { fromIndex });
		qs.appendOr();
		qs.appendWhere(new SearchCondition(getIStatetr(), SearchCondition.NOT_IN, new ArrayExpression(states)), new int[] { fromIndex });
		qs.appendCloseParen();
	}
}
