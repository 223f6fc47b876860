package wt.configuration;

import wt.vc.Mastered;

public interface ConfiguredMaster extends Mastered {
}
