package wt.effectivity;

import wt.eff.EffRecordable;
import wt.vc.Versioned;

public interface EffectivityManageable extends EffRecordable, Versioned {
}
