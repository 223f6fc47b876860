package wt.meeting.actionitem;

import wt.fc.Persistable;

public interface SourceOfActionItem extends Persistable {
}
