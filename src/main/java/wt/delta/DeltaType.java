package wt.delta;

public enum DeltaType {
    NEW,
    CHANGED,
    UNCHANGED,
    ABSENT
}
