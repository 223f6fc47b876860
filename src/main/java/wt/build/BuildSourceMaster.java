package wt.build;

import wt.vc.Mastered;

public interface BuildSourceMaster extends Mastered {
}
