package wt.vc.baseline;

import wt.vc.Iterated;

public interface Baselineable extends Iterated {
}
