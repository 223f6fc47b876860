package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;

@GenAsBinaryLink(
	roleA = @GeneratedRole(name = "activity", type = WfAssignedActivity.class),
	roleB = @GeneratedRole(name = "assignment", type = WfAssignment.class)
)
public class ActivityAssignmentLink extends ObjectToObjectLink
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = ActivityAssignmentLink.class.getName();

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
}
