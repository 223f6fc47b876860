package wt.configuration;

import wt.vc.Mastered;

public interface BaselineConfigurationMaster extends Mastered {

    public ConfiguredMaster getConfigurationFor();
}
