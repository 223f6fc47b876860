package wt.epm.query.pom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Keeps the rows whose iterated object and the object of the alias given are both latest
 * iterations, less the rows that matchUsingAsStored keeps: they are not compatible through an
 * as-stored configuration yet, but could be.
 */
public class NotButCouldBeCompatibleHandler implements WTConfigurationRuleHandler {

	private static final String LATEST = "iterationInfo.latest";

	@Override
	public List<? extends Object> process(RuleHandlerContext handlerContext) throws WTException {
		QuerySpec latest = (QuerySpec) handlerContext.getQuerySpec().clone();
		latest.setAdvancedQueryEnabled(true);
		appendLatest(latest, handlerContext.getFromIndex((String) handlerContext.getParameters().get(0)));
		appendLatest(latest, handlerContext.getFromIndex(handlerContext.getIteratedAlias()));

		List<? extends Object> rows = handlerContext.getProcessor().execute(latest);
		if (rows.isEmpty())
			return rows;

		Set<List<Object>> compatible = new HashSet<List<Object>>();
		for (Object row : new MatchUsingAsStoredHandler().process(handlerContext))
			compatible.add(asList(row));

		List<Object> out = new ArrayList<Object>();
		for (Object row : rows) {
			if (!compatible.contains(asList(row)))
				out.add(row);
		}
		return out;
	}

	private static void appendLatest(QuerySpec spec, int index) throws WTException {
		if (spec.getConditionCount() > 0)
			spec.appendAnd();
		spec.appendWhere(new SearchCondition(spec.getClassAt(index), LATEST, SearchCondition.IS_TRUE), new int[] { index });
	}

	private static List<Object> asList(Object row) {
		return row instanceof Object[] ? Arrays.asList((Object[]) row) : Collections.singletonList(row);
	}
}
