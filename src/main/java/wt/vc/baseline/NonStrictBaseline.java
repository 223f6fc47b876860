package wt.vc.baseline;

import wt.locks.Lockable;

public interface NonStrictBaseline extends Baseline, Lockable {
}
