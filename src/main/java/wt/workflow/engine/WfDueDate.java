package wt.workflow.engine;

import java.io.Serializable;
import java.sql.Timestamp;

public class WfDueDate implements Serializable
{
	static final long serialVersionUID = 1;

	private Timestamp deadline;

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
		return deadline.toString();
	}
}
