package wt.workflow.forum;

import wt.util.WTException;
import wt.vc.ObjectToVersionLink;

public class IteratedForumSubjectLink extends ObjectToVersionLink implements ForumSubject
{
	static final long serialVersionUID = 1;

	public static final String FORUM_ROLE = "forum";
	public static final String SUBJECT_ROLE = "subject";

	public static IteratedForumSubjectLink newIteratedForumSubjectLink(DiscussionForum forum, IteratedSubjectOfForum subject) throws WTException
	{
		IteratedForumSubjectLink link = new IteratedForumSubjectLink();
		link.setRoleAObject(forum);
		link.setRoleBObject(subject);
		return link;
	}

	public DiscussionForum getForum()
	{
		return (DiscussionForum) getRoleAObject();
	}

	@Override
	public String getConceptualClassname()
	{
		return IteratedForumSubjectLink.class.getName();
	}
}
