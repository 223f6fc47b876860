package wt.workflow.forum;

import wt.fc.Persistable;

public interface SubjectOfForum extends Persistable
{
}
