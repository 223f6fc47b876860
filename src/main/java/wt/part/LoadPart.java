package wt.part;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.VersionControlHelper;

public class LoadPart {

	public static WTPart getPart(String number, String version, String iteration, String view) throws WTException {
		if (number == null)
			return null;
		QuerySpec spec = new QuerySpec(WTPartMaster.class);
		spec.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.EQUAL, number), new int[] { 0 });
		QueryResult masters = PersistenceHelper.manager.find(spec);
		if (!masters.hasMoreElements())
			return null;
		WTArrayList found = new WTArrayList();
		found.add((WTPartMaster) masters.nextElement());
		QueryResult iterations = VersionControlHelper.service.allIterationsOf(found, true);
		while (iterations.hasMoreElements()) {
			WTPart part = (WTPart) iterations.nextElement();
			if (version != null && !version.equals(VersionControlHelper.getVersionIdentifier(part).getValue()))
				continue;
			if (iteration != null ? !iteration.equals(VersionControlHelper.getIterationIdentifier(part).getValue()) : !part.isLatestIteration())
				continue;
			if (view != null && !view.equals(part.getViewName()))
				continue;
			return part;
		}
		return null;
	}
}
