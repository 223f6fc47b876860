package wt.meeting.actionitem;

import wt.fc.BinaryLink;

public interface ActionItemSubject extends BinaryLink
{
}
