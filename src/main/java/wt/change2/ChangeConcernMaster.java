package wt.change2;

public abstract class ChangeConcernMaster extends _ChangeConcernMaster {

	static final long serialVersionUID = 1;
}
