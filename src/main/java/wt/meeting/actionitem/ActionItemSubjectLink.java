package wt.meeting.actionitem;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class ActionItemSubjectLink extends ObjectToObjectLink implements ActionItemSubject
{
	static final long serialVersionUID = 1;

	public static final String ACTION_ITEM_ROLE = "actionItem";
	public static final String SUBJECT_ROLE = "subject";

	public static ActionItemSubjectLink newActionItemSubjectLink(DiscreteActionItem actionItem, SubjectOfActionItem subject) throws WTException
	{
		ActionItemSubjectLink link = new ActionItemSubjectLink();
		link.setRoleAObject(actionItem);
		link.setRoleBObject(subject);
		return link;
	}

	@Override
	public String getConceptualClassname()
	{
		return ActionItemSubjectLink.class.getName();
	}
}
