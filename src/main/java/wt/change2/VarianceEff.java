package wt.change2;

import wt.eff.EffRecord;

public interface VarianceEff extends EffRecord {
}
