package wt.effectivity;

import wt.eff.EffRecord;

public interface Effectivity extends EffRecord {
}
