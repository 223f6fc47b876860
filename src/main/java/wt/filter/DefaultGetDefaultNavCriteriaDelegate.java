package wt.filter;

import java.util.ArrayList;
import java.util.List;

import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

public class DefaultGetDefaultNavCriteriaDelegate implements GetDefaultNavCriteriaDelegate {

	public NavigationCriteria getDefaultNavCriteria(WTCollection seeds, NavCriteriaContext context) throws WTException {
		NavigationCriteria navCriteria = NavigationCriteria.newNavigationCriteria();
		List<ConfigSpec> configSpecs = new ArrayList<ConfigSpec>();
		configSpecs.add(new LatestConfigSpec());
		try {
			navCriteria.setConfigSpecs(configSpecs);
			navCriteria.setFilters(new ArrayList<NavigationFilter2>());
			navCriteria.setApplicableType(context.getApplicableTypeOrDefault().getName());
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return navCriteria;
	}
}
