package wt.change2;

public interface ChangeOrderIfc extends ChangeItem {
}
