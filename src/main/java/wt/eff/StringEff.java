package wt.eff;

public interface StringEff extends Eff {
}
