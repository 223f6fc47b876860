package wt.change2;

public abstract class ChangeConcern extends ChangeIssue {

	static final long serialVersionUID = 1;
}
