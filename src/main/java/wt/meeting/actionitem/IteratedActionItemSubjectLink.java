package wt.meeting.actionitem;

import wt.util.WTException;
import wt.vc.ObjectToVersionLink;

public class IteratedActionItemSubjectLink extends ObjectToVersionLink implements ActionItemSubject
{
	static final long serialVersionUID = 1;

	public static final String ACTION_ITEM_ROLE = "actionItem";
	public static final String SUBJECT_ROLE = "subject";

	public static IteratedActionItemSubjectLink newIteratedActionItemSubjectLink(DiscreteActionItem actionItem, IteratedSubjectOfActionItem subject) throws WTException
	{
		IteratedActionItemSubjectLink link = new IteratedActionItemSubjectLink();
		link.setRoleAObject(actionItem);
		link.setRoleBObject(subject);
		return link;
	}

	@Override
	public String getConceptualClassname()
	{
		return IteratedActionItemSubjectLink.class.getName();
	}
}
