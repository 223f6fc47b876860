package wt.workflow.forum;

import wt.fc.BinaryLink;

public interface ForumSubject extends BinaryLink
{
}
