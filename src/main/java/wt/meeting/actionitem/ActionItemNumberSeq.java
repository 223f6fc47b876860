package wt.meeting.actionitem;

public final class ActionItemNumberSeq
{
	private ActionItemNumberSeq()
	{
	}
}
