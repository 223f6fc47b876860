package wt.build;

import wt.vc.Mastered;

public interface BuildTargetMaster extends Mastered {
}
