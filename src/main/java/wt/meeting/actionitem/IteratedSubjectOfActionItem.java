package wt.meeting.actionitem;

import wt.vc.Iterated;

public interface IteratedSubjectOfActionItem extends Iterated, SubjectOfActionItem {
}
