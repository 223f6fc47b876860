package wt.part;

import wt.vc.Versioned;

public interface PartVersion extends Versioned {
}
