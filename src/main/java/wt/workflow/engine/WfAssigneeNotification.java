package wt.workflow.engine;

import java.io.Serializable;

public class WfAssigneeNotification implements Serializable
{
	static final long serialVersionUID = 1;

	private String notification;

	public WfAssigneeNotification(String notification)
	{
		this.notification = notification;
	}

	@Override
	public String toString()
	{
		return notification;
	}
}
