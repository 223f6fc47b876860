package wt.associativity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.filter.NavigationCriteria;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

public class NCServerHolder implements Serializable {

    static final long serialVersionUID = 1;

    private final NavigationCriteria navigationCriteria;

    public NCServerHolder(NavigationCriteria navigationCriteria) {
        this.navigationCriteria = navigationCriteria;
    }

    public NavigationCriteria getNavigationCriteria() {
        return navigationCriteria;
    }

    public static NCServerHolder makeForConfigSpec(ConfigSpec configSpec) throws WTException {
        NavigationCriteria criteria = NavigationCriteria.newNavigationCriteria();
        List<ConfigSpec> configSpecs = new ArrayList<ConfigSpec>();
        configSpecs.add(configSpec);
        criteria.setConfigSpecs(configSpecs);
        return new NCServerHolder(criteria);
    }

    public static NCServerHolder makeForLatestConfigSpec() throws WTException {
        return makeForConfigSpec(new LatestConfigSpec());
    }

    public static boolean doesNavigationCriteriaContainConfigSpecs(NCServerHolder holder) {
        return holder != null && holder.navigationCriteria != null && holder.navigationCriteria.getConfigSpecs() != null
            && !holder.navigationCriteria.getConfigSpecs().isEmpty();
    }
}
