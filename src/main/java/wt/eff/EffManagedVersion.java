package wt.eff;

import wt.vc.Versioned;

public interface EffManagedVersion extends Versioned {
}
