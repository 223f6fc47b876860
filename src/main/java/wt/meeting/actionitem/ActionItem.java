package wt.meeting.actionitem;

import wt.fc.Persistable;

public interface ActionItem extends Persistable {

	public String getItemName();
}
