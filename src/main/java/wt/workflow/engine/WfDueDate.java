package wt.workflow.engine;

import java.io.Serializable;
import java.sql.Timestamp;

public class WfDueDate implements Serializable
{
	static final long serialVersionUID = 1;

	private Timestamp deadline;
	private long timeToElapse;

	public WfDueDate()
	{
	}

	public long getTimeToElapse()
	{
		return timeToElapse;
	}

	public void setTimeToElapse(int days, int hours, int minutes, int seconds)
	{
		timeToElapse = (((days * 24L + hours) * 60L + minutes) * 60L + seconds) * 1000L;
	}

	public WfDueDate(long deadline)
	{
		this.deadline = new Timestamp(deadline);
	}

	public Timestamp getDeadline()
	{
		return deadline;
	}

	@Override
	public String toString()
	{
		return (deadline == null) ? String.valueOf(timeToElapse) : deadline.toString();
	}
}
