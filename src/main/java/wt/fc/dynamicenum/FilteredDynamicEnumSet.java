package wt.fc.dynamicenum;

public abstract class FilteredDynamicEnumSet {
}
