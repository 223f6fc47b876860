package wt.change2;

public interface ChangeIssueIfc extends ChangeItem {
}
