package wt.eff;

public interface CalculatedEff extends EffRecord {
}
