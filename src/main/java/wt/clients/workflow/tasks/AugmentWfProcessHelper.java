package wt.clients.workflow.tasks;

import wt.fc.ReferenceFactory;
import wt.team.Team;
import wt.team.TeamManaged;
import wt.team.TeamReference;
import wt.util.WTException;

public class AugmentWfProcessHelper
{
	public static TeamManaged setParentObject(String oid) throws WTException
	{
		return (TeamManaged) new ReferenceFactory().getReference(oid).getObject();
	}

	public static Team getTeam(String oid) throws WTException
	{
		TeamReference team = setParentObject(oid).getTeamId();
		return (team == null) ? null : (Team) team.getObject();
	}
}
