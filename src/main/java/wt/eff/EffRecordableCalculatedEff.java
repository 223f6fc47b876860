package wt.eff;

public class EffRecordableCalculatedEff extends _EffRecordableCalculatedEff {
    static final long serialVersionUID = 1;
}
