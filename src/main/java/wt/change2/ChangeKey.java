package wt.change2;

public class ChangeKey extends _ChangeKey {
	static final long serialVersionUID = 1;
}
