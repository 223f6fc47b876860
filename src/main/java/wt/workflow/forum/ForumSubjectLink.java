package wt.workflow.forum;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class ForumSubjectLink extends ObjectToObjectLink implements ForumSubject
{
	static final long serialVersionUID = 1;

	public static final String FORUM_ROLE = "forum";
	public static final String SUBJECT_ROLE = "subject";

	public static ForumSubjectLink newForumSubjectLink(DiscussionForum forum, SubjectOfForum subject) throws WTException
	{
		ForumSubjectLink link = new ForumSubjectLink();
		link.setRoleAObject(forum);
		link.setRoleBObject(subject);
		return link;
	}

	public DiscussionForum getForum()
	{
		return (DiscussionForum) getRoleAObject();
	}

	public SubjectOfForum getSubject()
	{
		return (SubjectOfForum) getRoleBObject();
	}

	@Override
	public String getConceptualClassname()
	{
		return ForumSubjectLink.class.getName();
	}
}
