package wt.ixb.handlers.netmarkets;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.pds.StatementSpec;
import wt.preference.PreferenceInstance;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class PreferenceInstanceIXHandler
{
	public static QueryResult findPreferences (WTContainerRef containerRef) throws WTException
	{
		QuerySpec spec = new QuerySpec(PreferenceInstance.class);
		spec.appendWhere(new SearchCondition(PreferenceInstance.class, PreferenceInstance.CONTAINER_REFERENCE + ".key.id", SearchCondition.EQUAL,
				((ObjectIdentifier) containerRef.getKey()).getId()), new int[] { 0 });
		return PersistenceHelper.manager.find((StatementSpec) spec);
	}
}
