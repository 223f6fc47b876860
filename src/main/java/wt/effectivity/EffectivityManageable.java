package wt.effectivity;

import wt.eff.EffRecordable;

public interface EffectivityManageable extends EffRecordable {
}
