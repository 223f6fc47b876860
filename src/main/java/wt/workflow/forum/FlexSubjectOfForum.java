package wt.workflow.forum;

public interface FlexSubjectOfForum extends SubjectOfForum
{
}
