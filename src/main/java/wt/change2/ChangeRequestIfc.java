package wt.change2;

public interface ChangeRequestIfc extends ChangeItem {
}
