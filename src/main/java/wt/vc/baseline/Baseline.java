package wt.vc.baseline;

import wt.fc.Persistable;

public interface Baseline extends Persistable {
}
