package wt.workflow.engine;

public class WfProcess extends _WfProcess implements WfExecutionObject
{
	static final long serialVersionUID = 1;
}
