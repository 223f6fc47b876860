package wt.change2;

public abstract class ChangeOrder2Master extends _ChangeOrder2Master {

	static final long serialVersionUID = 1;
}
