package wt.vc.baseline;

public interface IteratedPartialBaseline extends Baseline {
}
