package wt.workflow.robots;

import wt.workflow.engine.WfActivity;

public class WfSynchRobot extends WfActivity
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = WfSynchRobot.class.getName();

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
}
