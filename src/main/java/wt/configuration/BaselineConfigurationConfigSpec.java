package wt.configuration;

import wt.util.WTPropertyVetoException;
import wt.vc.config.BaselineConfigSpec;

public class BaselineConfigurationConfigSpec extends BaselineConfigSpec {

    static final long serialVersionUID = 1;

    public static BaselineConfigurationConfigSpec newBaselineConfigurationConfigSpec(BaselineConfigurationVersion configuration) throws WTPropertyVetoException {
        BaselineConfigurationConfigSpec spec = new BaselineConfigurationConfigSpec();
        spec.setBaseline(configuration);
        return spec;
    }
}
