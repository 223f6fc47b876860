package wt.workflow.engine;

import wt.util.WTException;

public class WfActivity extends _WfActivity
{
	static final long serialVersionUID = 1;

	public WfProcess getParentProcess() throws WTException
	{
		return parentProcessRef == null ? null : (WfProcess) parentProcessRef.getObject();
	}
}
