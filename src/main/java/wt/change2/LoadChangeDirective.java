package wt.change2;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.load.LoadServerHelper;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class LoadChangeDirective {

	public static final String NUMBER = "number";
	public static final String IMPACTED_PART_NUMBERS = "impactedPartNumbers";

	private static final String CACHE_KEY = "WTChangeDirective:";

	public static boolean createChangeDirective(Hashtable nv, Hashtable cmd_line, Vector return_objects) throws WTException {
		String number = LoadServerHelper.getValue(NUMBER, nv, cmd_line, LoadServerHelper.REQUIRED);
		if (number == null || number.trim().length() == 0)
			return false;
		WTChangeDirective directive = new WTChangeDirective();
		directive.setNumber(number.trim().toUpperCase());
		directive = (WTChangeDirective) PersistenceHelper.manager.store(directive);
		String impacted = LoadServerHelper.getValue(IMPACTED_PART_NUMBERS, nv, cmd_line, LoadServerHelper.NOT_REQUIRED);
		for (StringTokenizer tokens = new StringTokenizer(impacted == null ? "" : impacted, ","); tokens.hasMoreTokens();) {
			String partNumber = tokens.nextToken().trim().toUpperCase();
			QuerySpec qs = new QuerySpec(WTPartMaster.class);
			qs.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.EQUAL, partNumber), new int[] { 0 });
			QueryResult masters = PersistenceHelper.manager.find((StatementSpec) qs);
			if (!masters.hasMoreElements())
				return false;
			Impacts impacts = new Impacts();
			impacts.setRoleAObject(directive);
			impacts.setRoleBObject((WTPartMaster) masters.nextElement());
			PersistenceHelper.manager.store(impacts);
		}
		LoadServerHelper.setCacheValue(CACHE_KEY + directive.getNumber(), directive);
		return_objects.addElement(directive);
		return true;
	}

	public static WTChangeDirective getCachedChangeDirective(String number) {
		return (WTChangeDirective) LoadServerHelper.getCacheValue(CACHE_KEY + number.trim().toUpperCase());
	}
}
