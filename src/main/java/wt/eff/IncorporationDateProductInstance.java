package wt.eff;

public class IncorporationDateProductInstance extends _IncorporationDateProductInstance {
    static final long serialVersionUID = 1;
}
