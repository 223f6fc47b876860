package wt.meeting.actionitem;

import wt.fc.ForeignKeyLink;

public class ActionItemSourceLink extends ForeignKeyLink
{
	static final long serialVersionUID = 1;

	public static final String THE_SOURCE_ROLE = "theSource";
	public static final String THE_DISCRETE_ACTION_ITEM_ROLE = "theDiscreteActionItem";

	public SourceOfActionItem getSource()
	{
		return (SourceOfActionItem) getRoleAObject();
	}

	public DiscreteActionItem getDiscreteActionItem()
	{
		return (DiscreteActionItem) getRoleBObject();
	}

	@Override
	public String getConceptualClassname()
	{
		return ActionItemSourceLink.class.getName();
	}
}
