package wt.filter;

import java.util.List;

import wt.fc.WTObject;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

public class NavigationCriteria extends WTObject {

    static final long serialVersionUID = 1;

    List<ConfigSpec> configSpecs;
    List<NavigationFilter2> filters;
    boolean useDefaultForUnresolved;

    public static NavigationCriteria newNavigationCriteria() throws WTException {
        NavigationCriteria criteria = new NavigationCriteria();
        criteria.initialize();
        return criteria;
    }

    public List<ConfigSpec> getConfigSpecs() {
        return configSpecs;
    }

    public void setConfigSpecs(List<ConfigSpec> configSpecs) throws WTPropertyVetoException {
        this.configSpecs = configSpecs;
    }

    public boolean isUseDefaultForUnresolved() {
        return useDefaultForUnresolved;
    }

    public void setUseDefaultForUnresolved(boolean useDefaultForUnresolved) throws WTPropertyVetoException {
        this.useDefaultForUnresolved = useDefaultForUnresolved;
    }

    public List<NavigationFilter2> getFilters() {
        return filters;
    }

    public void setFilters(List<NavigationFilter2> filters) throws WTPropertyVetoException {
        this.filters = filters;
    }
}
