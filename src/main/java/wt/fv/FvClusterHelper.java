package wt.fv;

import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.intersvrcom.Site;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public final class FvClusterHelper {

	private FvClusterHelper() {
	}

	public static FvHost getDefaultHost(Site site) throws WTException {
		WTCollection hosts = getHosts(PersistenceHelper.getObjectIdentifier(site).getId(), FvHostType.DEFAULT);
		return hosts.isEmpty() ? null : (FvHost) hosts.persistableIterator().next();
	}

	static WTCollection getHosts(long siteId, FvHostType type) throws WTException {
		QuerySpec spec = new QuerySpec(FvHost.class);
		spec.appendWhere(new SearchCondition(FvHost.class, FvHost.SITE_REFERENCE + ".key.id", SearchCondition.EQUAL, Long.valueOf(siteId)), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(FvHost.class, FvHost.HOST_TYPE, SearchCondition.EQUAL, type.toString()), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		WTCollection hosts = new WTArrayList();
		while (result.hasMoreElements())
			hosts.add((Persistable) result.nextElement());
		return hosts;
	}
}
