package wt.meeting.actionitem;

import java.sql.Timestamp;
import java.util.Comparator;

public class ActionItemCompare implements Comparator<DiscreteActionItem>
{
	@Override
	public int compare(DiscreteActionItem first, DiscreteActionItem second)
	{
		Timestamp firstDue = first.getItemDueDate();
		Timestamp secondDue = second.getItemDueDate();
		if (firstDue != null && secondDue != null && !firstDue.equals(secondDue))
			return firstDue.compareTo(secondDue);
		if (firstDue != secondDue && (firstDue == null || secondDue == null))
			return firstDue == null ? 1 : -1;
		return String.valueOf(first.getItemName()).compareToIgnoreCase(String.valueOf(second.getItemName()));
	}
}
