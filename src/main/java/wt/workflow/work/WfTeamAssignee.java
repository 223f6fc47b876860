package wt.workflow.work;

import wt.team.TeamTemplateReference;
import wt.util.WTPropertyVetoException;

public class WfTeamAssignee extends WfAssignee {

    static final long serialVersionUID = 1;

    private TeamTemplateReference teamTemplate;

    public TeamTemplateReference getTeamTemplate() {
        return teamTemplate;
    }

    public void setTeamTemplate(TeamTemplateReference teamTemplate) throws WTPropertyVetoException {
        this.teamTemplate = teamTemplate;
    }
}
