package wt.configuration;

import wt.vc.Mastered;

public interface SerialNumberedInstanceMaster extends Mastered {
}
