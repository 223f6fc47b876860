package wt.change2;

public interface ChangeProposalIfc extends ChangeItem {
}
