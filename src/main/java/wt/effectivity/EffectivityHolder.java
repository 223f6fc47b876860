package wt.effectivity;

import wt.fc.Persistable;

public interface EffectivityHolder extends Persistable {
}
