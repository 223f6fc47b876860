package wt.eff;

public interface CalculatedEffRecordable extends EffRecordable {
}
