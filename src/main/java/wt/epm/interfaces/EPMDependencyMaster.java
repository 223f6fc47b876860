package wt.epm.interfaces;

import wt.vc.Mastered;

public interface EPMDependencyMaster extends Mastered {
}
