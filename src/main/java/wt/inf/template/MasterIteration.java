package wt.inf.template;

public class MasterIteration extends _MasterIteration {

	static final long serialVersionUID = 1;
}
