package wt.change2;

import wt.vc.Iterated;

public interface Changeable2 extends Iterated {
}
