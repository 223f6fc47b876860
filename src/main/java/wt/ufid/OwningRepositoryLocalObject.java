package wt.ufid;

public class OwningRepositoryLocalObject extends _OwningRepositoryLocalObject {

	static final long serialVersionUID = 1;
}
