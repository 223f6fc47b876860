package wt.workflow.engine;

public class WfProcess extends _WfProcess
{
	static final long serialVersionUID = 1;
}
