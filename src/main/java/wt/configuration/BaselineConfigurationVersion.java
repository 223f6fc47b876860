package wt.configuration;

import wt.vc.Iterated;
import wt.vc.baseline.Baseline;

public interface BaselineConfigurationVersion extends Iterated, Baseline {
}
