package wt.eff;

public interface Eff extends EffRecord {
}
