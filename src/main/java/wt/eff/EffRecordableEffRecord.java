package wt.eff;

public class EffRecordableEffRecord extends _EffRecordableEffRecord {
    static final long serialVersionUID = 1;
}
