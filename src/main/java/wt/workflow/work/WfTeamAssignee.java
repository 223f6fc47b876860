package wt.workflow.work;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(teamTemplate);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        teamTemplate = (TeamTemplateReference) input.readObject();
    }
}
