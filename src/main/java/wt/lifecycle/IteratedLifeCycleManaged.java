package wt.lifecycle;

import wt.vc.Iterated;

public interface IteratedLifeCycleManaged extends LifeCycleManaged, Iterated {
}
