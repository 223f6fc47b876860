package wt.doc;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.VersionControlHelper;

public class LoadDoc {

	public static WTDocument getDocument(String number, String version, String iteration) throws WTException {
		if (number == null)
			return null;
		QuerySpec spec = new QuerySpec(WTDocumentMaster.class);
		spec.appendWhere(new SearchCondition(WTDocumentMaster.class, WTDocumentMaster.NUMBER, SearchCondition.EQUAL, number), new int[] { 0 });
		QueryResult masters = PersistenceHelper.manager.find(spec);
		if (!masters.hasMoreElements())
			return null;
		WTArrayList found = new WTArrayList();
		found.add((WTDocumentMaster) masters.nextElement());
		QueryResult iterations = VersionControlHelper.service.allIterationsOf(found, true);
		while (iterations.hasMoreElements()) {
			WTDocument document = (WTDocument) iterations.nextElement();
			if (version != null && !version.equals(VersionControlHelper.getVersionIdentifier(document).getValue()))
				continue;
			if (iteration != null ? !iteration.equals(VersionControlHelper.getIterationIdentifier(document).getValue()) : !document.isLatestIteration())
				continue;
			return document;
		}
		return null;
	}
}
