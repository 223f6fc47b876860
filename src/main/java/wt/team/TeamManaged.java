package wt.team;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface TeamManaged extends Persistable {

    public static final String TEAM_TEMPLATE_ID = "teamTemplateId";

    public static final String TEAM_ID = "teamId";

    public TeamReference getTeamId();

    public void setTeamId(TeamReference teamId) throws WTPropertyVetoException;

    public TeamTemplateReference getTeamTemplateId();

    public void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException;
}
