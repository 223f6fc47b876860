package wt.projmgmt.execution;

public class ProjectPlan extends _ProjectPlan {

	static final long serialVersionUID = 1;
}
