package wt.meeting.actionitem;

import wt.fc.Persistable;

public interface SubjectOfActionItem extends Persistable {
}
