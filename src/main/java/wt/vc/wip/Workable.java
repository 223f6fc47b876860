package wt.vc.wip;

import wt.vc.Iterated;

public interface Workable extends Iterated {
}
