package wt.workflow.forum;

import wt.fc.ObjectToObjectLink;
import wt.org.WTUser;
import wt.util.WTException;

public class DiscussionRecipientUserLink extends ObjectToObjectLink
{
	static final long serialVersionUID = 1;

	public static final String DISCUSSION_ROLE = "discussion";
	public static final String RECIPIENT_ROLE = "recipient";

	public static DiscussionRecipientUserLink newDiscussionRecipientUserLink(Discussion discussion, WTUser recipient) throws WTException
	{
		DiscussionRecipientUserLink link = new DiscussionRecipientUserLink();
		link.setRoleAObject(discussion);
		link.setRoleBObject(recipient);
		return link;
	}

	public Discussion getDiscussion()
	{
		return (Discussion) getRoleAObject();
	}

	public WTUser getRecipient()
	{
		return (WTUser) getRoleBObject();
	}

	@Override
	public String getConceptualClassname()
	{
		return DiscussionRecipientUserLink.class.getName();
	}
}
