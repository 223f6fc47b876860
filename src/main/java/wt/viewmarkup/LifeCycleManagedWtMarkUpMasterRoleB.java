package wt.viewmarkup;

public class LifeCycleManagedWtMarkUpMasterRoleB extends _LifeCycleManagedWtMarkUpMasterRoleB {

	static final long serialVersionUID = 1;
}
