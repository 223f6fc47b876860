package wt.configuration;

import wt.vc.Mastered;

public interface SerialNumberedComponentMaster extends Mastered {
}
