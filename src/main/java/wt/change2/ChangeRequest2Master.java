package wt.change2;

public abstract class ChangeRequest2Master extends _ChangeRequest2Master {

	static final long serialVersionUID = 1;
}
