package wt.change2;

public abstract class ChangeActivity2Master extends _ChangeActivity2Master {

	static final long serialVersionUID = 1;
}
