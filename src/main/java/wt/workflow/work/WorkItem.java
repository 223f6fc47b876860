package wt.workflow.work;

import wt.util.WTException;

public class WorkItem extends _WorkItem
{
	static final long serialVersionUID = 1;

	public static WorkItem newWorkItem() throws WTException
	{
		WorkItem instance = new WorkItem();
		instance.initialize();
		return instance;
	}
}
