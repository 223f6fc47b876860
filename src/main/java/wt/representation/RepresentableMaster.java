package wt.representation;

import wt.vc.Mastered;

public interface RepresentableMaster extends Mastered {
}
