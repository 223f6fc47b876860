package wt.eff;

public interface IncorporationDate extends Eff {
}
