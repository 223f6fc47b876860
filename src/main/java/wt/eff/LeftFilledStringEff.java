package wt.eff;

public interface LeftFilledStringEff extends Eff {
}
