package wt.workflow.engine;

import wt.team.TeamManaged;

public class WfProcess extends _WfProcess implements WfExecutionObject, TeamManaged
{
	static final long serialVersionUID = 1;
}
