package wt.workflow.forum;

import wt.vc.Iterated;

public interface IteratedSubjectOfForum extends Iterated, SubjectOfForum {
}
