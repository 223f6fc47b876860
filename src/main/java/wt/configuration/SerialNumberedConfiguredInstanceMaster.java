package wt.configuration;

import wt.vc.Mastered;

public interface SerialNumberedConfiguredInstanceMaster extends Mastered {

    public ConfiguredMaster getInstanceOf();
}
