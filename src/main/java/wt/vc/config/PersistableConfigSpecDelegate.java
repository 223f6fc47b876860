package wt.vc.config;

import wt.filter.NavCriteriaContext;
import wt.filter.NavigationCriteria;
import wt.util.WTException;

public interface PersistableConfigSpecDelegate {

	ConfigSpecVerificationResult verifyConfigSpec(ConfigSpec configSpec, NavigationCriteria navCriteria, NavCriteriaContext context) throws WTException;

	boolean isEquivalent(ConfigSpec configSpec1, ConfigSpec configSpec2);
}
