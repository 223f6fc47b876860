package wt.sandbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;

class WorkingCopyToOriginalCopyMapGenerator {

	WTValuedMap generate(WTCollection workingCopies) throws WTException {
		WTValuedMap result = new WTValuedHashMap();
		if (workingCopies == null || workingCopies.isEmpty())
			return result;
		Map<Long, Persistable> byBranch = new HashMap<Long, Persistable>();
		for (Iterator iter = workingCopies.persistableIterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof Iterated)
				byBranch.put(Long.valueOf(((Iterated) object).getBranchIdentifier()), (Persistable) object);
		}
		if (byBranch.isEmpty())
			return result;
		QuerySpec spec = new QuerySpec(SandboxCheckoutLink.class);
		spec.appendWhere(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), SearchCondition.IN,
				new wt.query.ArrayExpression(new WTHashSet(workingCopies, 2).toIdArray())), new int[] { 0 });
		for (QueryResult links = PersistenceHelper.manager.find(spec); links.hasMoreElements();) {
			SandboxCheckoutLink link = (SandboxCheckoutLink) links.nextElement();
			Persistable working = byBranch.get(Long.valueOf(link.getRoleBVersionRef().getKey() == null ? 0
					: ((wt.vc.VersionForeignKey) link.getRoleBVersionRef().getKey()).getBranchId()));
			if (working != null)
				result.put(working, link.getRoleAObject());
		}
		return result;
	}
}
