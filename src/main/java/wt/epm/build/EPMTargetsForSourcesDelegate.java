package wt.epm.build;

import java.util.Iterator;

import wt.build.BuildServiceUtility;
import wt.build.TargetsForSourcesDelegate;
import wt.epm.EPMDocument;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;

public class EPMTargetsForSourcesDelegate implements TargetsForSourcesDelegate {

	public QueryResult getTargetsForSources(QueryResult sources, Class linkClass) throws WTException {
		WTHashSet documents = new WTHashSet();
		while (sources.hasMoreElements()) {
			Object source = sources.nextElement();
			if (source instanceof EPMDocument) {
				documents.add(source);
			}
		}
		QueryResult rules = new QueryResult(new ObjectVector());
		if (documents.isEmpty()) {
			return rules;
		}
		WTCollection found = BuildServiceUtility.expand(documents, linkClass, "buildTarget", null, true, true);
		for (Iterator it = found.persistableIterator(linkClass, true); it.hasNext();) {
			rules.getObjectVectorIfc().addElement(it.next());
		}
		return rules;
	}
}
