package wt.epm.query.pom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.util.WTException;
import wt.vc.Iterated;

public class CollectUnresolvedMastersConfigRuleHandler implements WTConfigurationRuleHandler {
	public List<? extends Object> process(RuleHandlerContext handlerContext) throws WTException {
		int index = handlerContext.getIteratedSelectIndex();
		Map<Object, Object> masters = new LinkedHashMap<Object, Object>();
		for (Object row : handlerContext.getProcessor().execute(handlerContext.getQuerySpec())) {
			boolean isArray = row.getClass().isArray();
			Iterated iterated = (Iterated) (isArray ? ((Object[]) row)[index] : row);
			Object masterKey = iterated.getMasterReference().getKey();
			if (!masters.containsKey(masterKey)) {
				Object master = iterated.getMaster();
				if (isArray) {
					Object[] copy = ((Object[]) row).clone();
					copy[index] = master;
					master = copy;
				}
				masters.put(masterKey, master);
			}
		}
		return new ArrayList<Object>(masters.values());
	}
}
