package wt.vc.baseline;

public class ManagedBaseline extends _ManagedBaseline {

    static final long serialVersionUID = 1;
}
