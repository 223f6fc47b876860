package wt.workflow.engine;

import java.io.Serializable;

public class WfDuration implements Serializable
{
	static final long serialVersionUID = 1;

	private String duration;

	public WfDuration(String duration)
	{
		this.duration = duration;
	}

	@Override
	public String toString()
	{
		return duration;
	}
}
