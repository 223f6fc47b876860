package wt.epm.query.pom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.epm.util.EPMQueryHelper;
import wt.util.WTException;
import wt.vc.Iterated;

public class LatestFoundHandler implements WTConfigurationRuleHandler {
	public List<? extends Object> process(RuleHandlerContext handlerContext) throws WTException {
		int index = handlerContext.getIteratedSelectIndex();
		Map<Object, Object> latest = new LinkedHashMap<Object, Object>();
		for (Object row : handlerContext.getProcessor().execute(handlerContext.getQuerySpec())) {
			Iterated iterated = (Iterated) (row.getClass().isArray() ? ((Object[]) row)[index] : row);
			Object masterKey = iterated.getMasterReference().getKey();
			Object found = latest.get(masterKey);
			if ((found == null) || EPMQueryHelper.isLaterIteration(iterated, (Iterated) (found.getClass().isArray() ? ((Object[]) found)[index] : found)))
				latest.put(masterKey, row);
		}
		return new ArrayList<Object>(latest.values());
	}
}
